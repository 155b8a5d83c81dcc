/*
 * Loads the game's images and item definitions while drawing a loading bar, and holds the tables
 * other code reads by position: display strings, image paths, command label and type pairs, item
 * file groups and icon frame rectangles. loadAssets drives the load, counting one progress step
 * for every image path and every item file; each file actually loaded clears the dirty flag and
 * refreshes the canvas, and drawProgress paints the bar from the count. Static helpers copy a PNG
 * byte array, rewrite the chunk after IHDR with a tinted grey, and store a fresh CRC-32 computed
 * from a table built once in the static initializer. loadMenu copies one record out of a packed
 * menu resource into a MainMenu.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Component whose layout only paints the splash image and the loading bar, so drawing it shows
 * how far loadAssets has got.
 */
final class GameAssets extends Component {

  /**
   * Read only by position through getString, so inserting or removing any entry, the empty ones
   * included, shifts every later index that callers pass in.
   */
  static final String[] strings
      = {"\u5f00\u59cb", "\u52a8\u7269\u56ed\u7167\u7247", "\u6211\u7684\u6210\u7ee9", "\u53d1\u9001\u89c2\u70b9", "\u9000\u51fa", "\u6211\u7684\u76f8\u518c", "\u76ee\u6807",
         "\u7167\u7247\u5e2e\u52a9", "\u7ee7\u7eed", "\u6311\u6218\u76ee\u6807", "\u5e2e\u52a9\u4e0e\u9009\u9879", "\u9000\u51fa\u52a8\u7269\u56ed", "\u52a8\u7269\u56ed 1 \u6210\u7ee9", "\u52a8\u7269\u56ed 2 \u6210\u7ee9",
         "\u52a8\u7269\u56ed 3 \u6210\u7ee9", "\u603b\u6210\u7ee9", "\u5e2e\u52a9", "\u58f0\u97f3", "\u632f\u52a8", "\u4f5c\u5f0a", "\u91cd\u7f6e\u6e38\u620f", "\u5173\u4e8e", "\u5feb\u901f\u5e2e\u52a9", "\u8bd5\u73a9",
         "\u6536\u517b\u52a8\u7269<1>", "\u653e\u7f6e\u5730\u5f62<7>", "\u653e\u7f6e\u7269\u54c1", "\u6539\u53d8\u6805\u680f", "\u7ba1\u7406\u52a8\u7269<3>", "\u6e05\u7406\u7caa\u4fbf", "\u5582\u517b\u52a8\u7269",
         "\u5feb\u7167<9>", "\u6539\u53d8\u52a8\u7269", "\u79fb\u52a8", "\u52a8\u7269\u767e\u79d1", "\u72b6\u6001", "\u6e38\u620f", "\u6d17\u6fa1", "\u6cbb\u7597", " \u5f00", " \u5173", "\u8fdb\u5165\u5c55\u793a",
         "\u6211\u7684\u7167\u7247", "\u7167\u76f8\u76ee\u7684", "\u52a8\u7269\u66f4\u540d", "\u9009\u62e9\u989c\u8272", "\u9009\u62e9\u5730\u5f62", "\u653e\u7f6e\u5730\u5f62", "\u9009\u62e9\u5bf9\u8c61", "\u653e\u7f6e\u5bf9\u8c61",
         "\u9009\u62e9\u98df\u7269", "\u653e\u7f6e\u98df\u7269", "\u6539\u53d8\u6805\u680f", "\u6536\u517b\u52a8\u7269", "\u653e\u7f6e\u52a8\u7269", "\u7ba1\u7406\u52a8\u7269", "\u6536\u62fe\u7caa\u4fbf", "\u6307\u5357",
         "\u9009\u62e9\u5c55\u51fa", "\u7167\u76f8", "\u68d2\u6781\u4e86!", "\u5173\u4e8e", "\u5feb\u901f\u5e2e\u52a9", "\u4f5c\u5f0a",

         "\u603b\u6210\u7ee9", "\u8840\u6850", "\u7ea2\u6811\u6797\u53a5\u7c7b", "\u96e8\u6797\u53a5\u7c7b", "\u8346\u68d8\u704c\u6728", "\u4f1e\u5f62\u76f8\u601d\u6811", "\u7d2b\u8346", "\u70c2\u77f3\u5934", "\u5c0f\u5ca9\u77f3",
         "\u7af9\u5b50", "\u8349\u539f\u8349", "\u9752\u8349", "\u96e8\u6797\u5730\u9762", "\u6ce5\u571f", "\u6de1\u6c34", "\u6c99", "\u9488\u53f6\u6811\u6797", "\u96ea", "\u5b5f\u52a0\u62c9\u864e", "\u9ed1\u7280\u725b",
         "\u9ed1\u7329\u7329", "\u957f\u9888\u9e7f", "\u5370\u5ea6\u8c79", "\u975e\u6d32\u8c61", "\u4f4e\u5730\u91d1\u521a\u7329\u7329", "\u5927\u718a\u732b", "\u8089", "\u6c34\u679c\u548c\u53f6\u5b50", "\u7af9\u5b50",
         "%%", "%%", "\u9000\u51fa", "\u5feb\u7167", "\u9009\u62e9", "\u8fd4\u56de", "\u662f", "\u5426",

         "\u6361\u8d77", "\u653e\u7f6e", "\u79fb\u5f00", "\u6e05\u7406", "\u5f00\u59cb", "\u9690\u85cf", "\u83dc\u5355", "\u5220\u9664", "\u4fe1\u606f", "\u66f4\u540d", "\u786e\u8ba4", "\u884c\u52a8", "\u7ee7\u7eed",

         "\u67e5\u770b", "\u6b63\u5728\u52a0\u8f7d\u2026\u2026", "\u5e73\u65b9\u82f1\u5c3a\n\u76ee\u6807", "\u5c55\u51fa", "\u76ee\u6807", "\u73b0\u5728", "\u521d\u59cb", "\u5730\u533a:", "\u5927\u8349\u539f", "\u96e8\u6797\u5730\u9762",
         "\u9ad8\u539f", "\u76ee\u524d", "\u8d77\u70b9", "\u7167\u7247 #",

         "\u6ca1\u6709\u7167\u7247!",

         "\u9ed1\u7329\u7329\u548c\u7caa\u4fbf",

         "\u5b64\u5355\u7684\u5927\u8c61",
         "\u7280\u725b\u6d17\u6fa1",
         "\u5b5f\u52a0\u62c9\u864e\u6e38\u6cf3",
         "\u810f\u516e\u516e\u7684\u9ed1\u7329\u7329",
         "\u7761\u7740\u7684\u957f\u9888\u9e7f",
         "\u5b5f\u52a0\u62c9\u864e\u8fdb\u98df",
         "\u5927\u7329\u7329\u8df3\u821e",
         "\u5370\u5ea6\u8c79\u9003\u8131",
         "\u7280\u725b\u8fdb\u98df",
         "\u604b\u7231\u4e2d\u7684\u718a\u732b",
         "\u7f51\u7edc\u4ee3\u7801:",

         "\u4f53\u5f62\u6700\u5927\u7684\u8001\u864e,\u5b5f\u52a0\u62c9\u864e\u751f\u6d3b\u5728\u96e8\u6797\u4e2d,\u559c\u7231\u7ea2\u6811\u6797\u548c\u8349\u5730.",
         "\u6700\u5feb\u7684\u9646\u5730\u52a8\u7269,\u5370\u5ea6\u8c79\u751f\u6d3b\u5728\u91ce\u5916\u5927\u8349\u539f\u4e0a,\u559c\u6b22\u8346\u68d8\u704c\u6728\u4e1b\u548c\u6ce5\u571f.\u60a8\u53ef\u4ee5\u901a\u8fc7\u5370\u5ea6\u8c79\u5c3e\u5df4\u4e0a\u4e0d\u540c\u7684\u73af\u578b\u82b1\u7eb9\u6765\u533a\u5206\u5b83\u4eec.",
         "\u9ed1\u7329\u7329,\u4e00\u79cd\u96e8\u6797\u52a8\u7269,\u559c\u7231\u5728\u7d2b\u8346\u6811\u4e0b\u548c\u8349\u5730\u4e0a\u73a9\u800d.\u4e00\u7fa4\u9ed1\u7329\u7329\u4f1a\u5408\u4f5c\u6355\u730e\u5e76\u5206\u4eab\u98df\u7269.",
         "\u6700\u9ad8\u7684\u52a8\u7269,\u70ed\u5e26\u5927\u8349\u539f\u7684\u957f\u9888\u9e7f\u559c\u6b22\u4f1e\u5f62\u76f8\u601d\u6811\u548c\u6ce5\u571f.\u96c4\u6027\u957f\u9888\u9e7f\u4f1a\u4e3a\u4e86\u4e89\u593a\u6c42\u5076\u6743\u800c\u6253\u6597,\u56e0\u800c\u5b83\u4eec\u6709\u72ec\u7279\u5f62\u72b6\u7684\u5934\u9aa8.",
         "\u9ad8\u5730\u52a8\u7269,\u559c\u6b22\u7af9\u5b50\u548c\u96ea.\u66fe\u7ecf\u88ab\u8ba4\u4e3a\u662f\u6d63\u718a\u7684\u4e00\u79cd,\u76ee\u524d\u91ce\u751f\u5927\u718a\u732b\u7684\u603b\u6570\u4ec5\u6709\u4e0d\u52301000\u53ea.",
         "\u7280\u725b\u5c45\u4f4f\u5728\u5927\u8349\u539f\u4e0a,\u559c\u6b22\u4f1e\u5f62\u76f8\u601d\u6811\u548c\u6de1\u6c34.\u7280\u725b\u7684\u89c6\u529b\u5f88\u5dee,\u4f46\u662f\u5b83\u4eec\u6709\u654f\u9510\u7684\u55c5\u89c9\u548c\u542c\u89c9.",
         "\u5927\u7329\u7329\u521a\u751f\u4e0b\u6765\u7684\u65f6\u5019\u5f88\u5c0f,\u4f46\u5b83\u5374\u662f\u6700\u5927\u7684\u733f\u7c7b,\u540c\u65f6\u4e5f\u662f\u4eba\u7c7b\u7684\u8fd1\u4eb2.\u4f4e\u5730\u5927\u7329\u7329\u5c45\u4f4f\u5728\u96e8\u6797\u4e2d,\u76f8\u8f83\u5176\u5b83\u5730\u5f62,\u5b83\u4eec\u504f\u7231\u8840\u6850\u548c\u8349\u5730.",
         "\u8fd9\u79cd\u5927\u578b\u800c\u4e14\u6709\u8da3\u7684\u8349\u539f\u52a8\u7269\u559c\u6b22\u8346\u68d8\u704c\u6728\u4e1b\u548c\u6c99\u5730.\u5927\u8c61\u88ab\u8ba4\u4e3a\u5c5e\u4e8e\u5c8c\u5c8c\u53ef\u5371\u7684\u7269\u79cd\u4e4b\u4e00.",

         "\u5feb\u4e50", "\u9965\u997f", "\u5065\u5eb7", "\u5c55\u51fa", "\u540d\u5b57", "\u7403", "\u6a61\u80f6\u9e2d", "\u6cf0\u8fea\u718a", "\u9aa8\u5934", "\u81ea\u7136",

         "\u7ea2\u8272", "\u7eff\u8272",

         "\u6ce8\u610f!", "\u8fd9\u5c06\u4f1a\u6e05\u9664\u60a8\u73b0\u5728\u7684\u5c55\u793a\u533a!\u60a8\u60f3\u8981\u8fd9\u6837\u505a\u5417?",
         "\u60a8\u9700\u8981\u5148\u6536\u517b\u4e00\u53ea\u52a8\u7269!\u6309<\u786e\u8ba4>\u518d\u6309<1>\u5c31\u53ef\u4ee5\u6536\u517b\u52a8\u7269!",
         "\u575a\u56fa\u7684\u6805\u680f",
         "\u4e2d\u7b49\u7684\u6805\u680f",
         "\u5c0f\u6805\u680f",

         "\u751f\u75c5\u4e86\u9700\u8981\u5403\u836f!\u9009\u62e9\u7ba1\u7406\u52a8\u7269,\u7136\u540e\u6cbb\u7597\u4ee5\u6062\u590d\u5b83\u7684\u5065\u5eb7!",
         "\u997f\u4e86\u800c\u4e14\u5b83\u8fd8\u4e0d\u4f1a\u5bfb\u627e\u81ea\u5df1\u559c\u7231\u7684\u98df\u7269!\u9009\u62e9<\u884c\u52a8>,\u7136\u540e\u5582\u517b\u52a8\u7269!",
         "\u5bf9\u5b83\u7684\u8868\u6f14\u975e\u5e38\u5f00\u5fc3?!\u5e72\u5f97\u6f02\u4eae!",
         "\u5f88\u5b64\u5355,\u60f3\u627e\u4e2a\u4f34!\u4e3a\u5b83\u6536\u517b\u4e00\u4e2a\u65b0\u7684\u670b\u53cb!",
         "\u810f\u4e86,\u9700\u8981\u6d17\u6fa1!\u9009\u62e9\u7ba1\u7406\u52a8\u7269,\u7136\u540e\u9009\u62e9\u6d17\u6fa1!",
         "\u60f3\u8981\u73a9!\u9009\u62e9\u7ba1\u7406\u52a8\u7269,\u7136\u540e\u9009\u62e9\u6e38\u620f!",

         "\u60a8\u7684\u5c55\u793a\u533a\u4e2d\u6709\u592a\u591a\u7684\u52a8\u7269!\u5728\u6536\u517b\u4e4b\u524d\u8bf7\u5148\u79fb\u9664\u4e00\u53ea!",

         "\u52a8\u7269\u56ed\u534f\u4f1a\u8ba4\u4e3a\u60a8\u7684\u5c55\u793a\u533a\u975e\u5e38\u68d2!\u4e3a\u4e86\u5956\u52b1\u60a8,\u60a8\u5c06\u83b7\u5f97$50000\u7684\u5956\u91d1\u4f5c\u4e3a\u5efa\u9020\u4e00\u4e2a\u65b0\u7684\u5c55\u793a\u533a\u7684\u8d44\u91d1!",
         "\u52a8\u7269\u56ed\u534f\u4f1a\u5df2\u7ecf\u5c06\u60a8\u7684\u5c55\u793a\u533a\u8bc4\u5b9a\u4e3a\u4f18\u79c0!\u4e3a\u4e86\u5956\u52b1\u60a8,\u60a8\u5c06\u83b7\u5f97$50000\u7684\u5956\u91d1\u548c\u4e00\u79cd\u65b0\u7684\u52a8\u7269,\u5e76\u80fd\u591f\u5efa\u9020\u66f4\u5927\u578b\u7684\u5c55\u793a\u533a!\u73a9",
         "\u53ea\u8981\u6cbf\u7740\u8fd9\u6761\u8def,\u4ece\u60a8\u73b0\u5728\u7684\u5c55\u793a\u533a\u901a\u5f80",
         "\u52a8\u7269\u56ed\u534f\u4f1a\u5df2\u7ecf\u5c06\u60a8\u7684\u5c55\u793a\u533a\u8bc4\u5b9a\u4e3a\u4f18\u79c0!\u4e3a\u4e86\u5956\u52b1\u60a8,\u60a8\u5c06\u83b7\u5f97$50000\u7684\u5956\u91d1\u548c\u4e00\u79cd\u65b0\u7684\u52a8\u7269,\u5e76\u80fd\u591f\u5efa\u9020\u66f4\u5927\u578b\u7684\u5c55\u793a\u533a!",
         "\u60a8\u7684\u52a8\u7269\u4ea7\u4e0b\u4e86\u4e00\u53ea\u5b9d\u5b9d!\u60a8\u5356\u6389\u4e86",
         "\u5e76\u83b7\u5f97$3000\u7684\u5956\u91d1.\u8bf7\u6b22\u8fce",
         "\u5230\u60a8\u7684\u5c55\u793a\u533a\u6765!",
         "\u52a8\u7269\u56ed\u534f\u4f1a\u5df2\u7ecf\u5c06\u60a8\u7684\u5c55\u793a\u533a\u8bc4\u5b9a\u4e3a\u4f18\u79c0!\u4e3a\u4e86\u5956\u52b1\u60a8,\u60a8\u5c06\u4f1a\u8d62\u5f97$250000\u7684\u5956\u91d1!\u606d\u559c\u60a8,\u60a8\u73b0\u5728\u662f\u4e00\u4f4d\u771f\u6b63\u7684\u52a8\u7269\u5927\u4ea8\u4e86!",
         "\u60a8\u7684\u5c55\u793a\u533a\u9677\u5165\u4e86\u56f0\u5883!\u60a8\u5c06\u65e0\u6cd5\u6536\u517b\u65b0\u7684\u52a8\u7269\u76f4\u5230\u60a8\u4f7f\u73b0\u5728\u7684\u52a8\u7269\u611f\u5230\u5f00\u5fc3\u4e3a\u6b62!",

         "\u60a8\u662f\u5426\u8981\u79fb\u9664",
         "\u60a8\u662f\u5426\u8981\u79bb\u5f00?",
         "\u4f60\u662f\u5426\u8981\u9000\u51fa\u52a8\u7269\u56ed\u5927\u4ea8?",
         "\u60a8\u662f\u5426\u8981\u5220\u9664",

         "\u60a8\u7684\u5c55\u793a\u533a\u4e2d\u6709\u592a\u591a\u7684\u98df\u7269!\u8bf7\u5148\u79fb\u9664\u4e00\u4e9b\u98df\u7269!",
         "\u60a8\u7684\u5c55\u793a\u533a\u4e2d\u6709\u592a\u591a\u7684\u6811\u548c\u5176\u5b83\u4e1c\u897f!\u8bf7\u5148\u79fb\u9664\u4e00\u90e8\u5206\u624d\u53ef\u4ee5\u589e\u52a0\u66f4\u591a\u4e1c\u897f!",

         "\u7caa\u4fbf!",
         "\u5443\u2026\u2026\u70b9\u51fb!",
         "\u56fe\u50cf",
         "\n\u4fdd\u5b58\u5230\u60a8\u7684\u76f8\u518c.",
         "\u60a8\u7684\u76f8\u518c\u6ee1\u4e86!\u5728\u62cd\u65b0\u7684\u7167\u7247\u4e4b\u524d\u8bf7\u5148\u5220\u9664\u90e8\u5206\u7167\u7247!",
         "\u5c0f",  "\u5927",  "\u5c11",  "\u4e00\u534a",  "\u6ee1",

         "\u65bd\u5de5\u5173\u95ed!\u53ea\u6709\u8fbe\u5230\u60a8\u76ee\u524d\u5c55\u793a\u533a\u7684\u76ee\u6807\u540e\u624d\u80fd\u5f00\u653e!",
         "\u5148\u5728\u521d\u7ea7\u7684\u5c55\u793a\u533a\u4e2d\u5b66\u4f1a\u73a9\u8fd9\u4e2a\u6e38\u620f.",
         "\u60a8\u60f3\u8981\u53bb\u8fd9\u4e2a\u5c55\u793a\u533a\u5417?",

         "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
         "\u68d2\u6781\u4e86!", "\u60a8\u5df2\u7ecf\u5b8c\u6210\u4e86\u7167\u76f8\u76ee\u6807:", "\"!! \u60a8\u5728\u8fd9\u4e2a\u7f51\u5740\u6709\u4e00\u4e2a\u7279\u522b\u7684\u7167\u7247\u5956\u91d1:\"",
         "\u8f93\u5165\u4ee3\u7801:", "http://www.gamestudio.example/zoo",
         "\u597d\u6837\u7684!\u60a8\u5df2\u7ecf\u5b8c\u6210\u4e86\u6240\u6709\u7684\u7167\u76f8\u76ee\u6807!!\u6d4f\u89c8\u4ee5\u4e0b\u7f51\u5740:",
         "\u53ef\u4ee5\u67e5\u8be2\u52a8\u7269\u56ed\u5927\u4ea8?2 \u7535\u8111\u7248\u7684\u989d\u5916\u5956\u91d1\u5185\u5bb9\u5e76\u9700\u8981\u8f93\u5165\u4ee5\u4e0b\u4ee3\u7801:",

         "\u6311\u6218\u76ee\u6807",
         "\u8f93\u5165\u4f5c\u5f0a\u4ee3\u7801:",
         "\u4f7f\u7528\u6570\u5b57\u952e\u8f93\u5165\u4f5c\u5f0a\u4ee3\u7801.\u6309\u4e0a\u7bad\u5934\u7ed3\u675f.",
         "\u63a5\u6536\u4f5c\u5f0a!",
         "\u62d2\u7edd\u4f5c\u5f0a!",

         "\u7248\u672c:",

           "\n\n\u5ba2\u670d\u7535\u8bdd\n000-00000000 \n\u5ba2\u670dEMAIL\uff1a\nhotline@publisher.example \n\u5f00\u53d1\u5546:GAMESTUDIO\u516c\u53f8.",
           "(1)\u6e38\u620f\u7b80\u4ecb\uff1a\n\u5fae\u8f6f\u8457\u540dPC\u6a21\u62df\u6e38\u620f\u7684\u624b\u673a\u7248\uff0c\u7b56\u7565\u6e38\u620f\uff0c\u4e3b\u9898\u516c\u56ed\u5927\u6597\u6cd5\u3002\n\n(2)\u4f7f\u7528\u89c4\u5219\uff1a\n\u9009\u62e9\u201c\u5f00\u59cb\u201d\u540e,\u53ef\u4ee5\u9009\u62e9\u5c0f\u516c\u56ed\uff0c\u4e2d\u592e\u52a8\u7269\u56ed\u548c\u52a8\u7269\u5c55\u89c8\u4e09\u79cd\u5c55\u793a\u533a\u3002\uff08\u540e\u4e24\u9879\u9700\u8981\u89e3\u9501\u624d\u80fd\u8fdb\u884c\u6e38\u620f\uff09\u3002\u8fdb\u5165\u52a8\u7269\u56ed\u540e\uff0c\u53ef\u9009\u62e9\u5177\u4f53\u7684\u5c55\u533a\u8fdb\u884c\u6e38\u620f\u3002\u4f46\u662f\u5fc5\u987b\u8fbe\u5230\u524d\u4e00\u5c55\u533a\u7684\u76ee\u6807\u624d\u80fd\u5efa\u8bbe\u65b0\u5c55\u533a\u3002\n\n(3)\u64cd\u4f5c\u65b9\u6cd5\uff1a\n\u5bfc\u822a\u83dc\u5355:\n5 - \u786e\u8ba4\u9009\u62e9\n2 - \u5411\u4e0a\u79fb\u52a8\n4 - \u5411\u5de6\u79fb\u52a8\n6 - \u5411\u53f3\u79fb\u52a8\n8 - \u5411\u4e0b\u79fb\u52a8\n\n\u6e38\u620f\u4e2d:\n0 - \u663e\u793a/\u9690\u85cf\u6d3b\u52a8\u680f\n# - \u663e\u793a\u72b6\u6001\n5 - \u786e\u8ba4\u9009\u62e9/\u653e\u7f6e\n1 - \u6536\u517b\u52a8\u7269\n3 - \u7ba1\u7406\u52a8\u7269\n7 - \u653e\u7f6e\u5730\u5f62\n9 - \u7167\u76f8\u6a21\u5f0f\n2 - \u5411\u4e0a\u79fb\u52a8\n4 - \u5411\u5de6\u79fb\u52a8\n6 - \u5411\u53f3\u79fb\u52a8\n8 - \u5411\u4e0b\u79fb\u52a8\n* - \u6682\u505c\u6e38\u620f\n\n\u6253\u5f00 \u5e2e\u52a9\u4e0e\u9009\u9879/\u91cd\u7f6e\u6e38\u620f \u53ef\u4ee5\u5f00\u59cb\u65b0\u7684\u6e38\u620f.\n",

         "\u60a8\u53ef\u4ee5\u7ed9\u5c55\u793a\u533a\u4e2d\u7684\u52a8\u7269\u7167\u76f8!\u5728\u5c55\u793a\u533a\u4e2d\u6309<9>\u53ef\u4ee5\u6293\u62cd\u7167\u7247!",
         "sos",
         " \u603b\u91d1\u989d",
         " \u7231\u52a8\u7269\u7684\u4eba",

         "\u5c0f\u516c\u56ed",
         "\u4e2d\u592e\u52a8\u7269\u56ed",
         "\u52a8\u7269\u5c55\u89c8",

         "\u7ba1\u74063\u4e2a\u52a8\u7269\u5c55\u533a",
         "\u7ba1\u74064\u4e2a\u52a8\u7269\u5c55\u533a",
         "\u7ba1\u74065\u4e2a\u52a8\u7269\u5c55\u533a",

         "\u57fa\u4e8e\u7531Blue Fang Games\u5f00\u53d1\u7684\u52a8\u7269\u56ed\u5927\u4ea8(TM)2\u7535\u8111\u7248",

         "lala",
         "bw",
         "\u9003\u8dd1",

         "\u6e38\u620f\u6682\u505c",
         "en",
         "\u6e38\u620f\u6682\u505c",

          "",  "",  "",  "",  "",  "",  "\u66f4\u591a\u7cbe\u5f69", "\u63a8\u8350\u597d\u53cb",};
  /**
   * Position i names the file loadAssets stores into GameGraphics.images[i], so order here fixes
   * the image slot numbers the rest of the program uses; it has 41 entries, the bound hard-coded
   * in loadAssets.
   */
  static String[] imagePaths = {
      "/zzz.png", "/cross.png", "/header.png", "/uinormal.png", "/uiselect.png", "/uiphoto.png", "/uiterrain.png", "/uicallkeeper.png",
      "/uianimal.png", "/uifence.png", "/uitree.png", "/uistone.png", "/zoologo.png", "/tiles0.png", "/tiles1.png", "/bubble.png", "/hand.png", "/clock.png",
      "/pointer.png", "/uibathe.png", "/uiclean.png", "/uifeed.png", "/uiheal.png", "/uiinfo.png", "/uiplay.png", "/uilist.png", "/icons.png", "/bathe.png", "/dust.png",
      "/fly.png", "/handcross.png", "/arrow.png", "/female.png", "/male.png", "/uiexclamation.png", "/baby.png", "/flash.png", "/lock.png", "/photoempty.png", "/photoicon.png",
      "/extra.png"};
  /**
   * Has 26 entries, as many as commandTypes, so one index reads a matching pair from both arrays.
   */
  static int[] commandLabels = {-1, -1, 99, 100, 98, 99, 100, 97, 95, 103, 96, -1, 105, 106, 101, 102, 104, 107, 112, 113, 109, 108, 110, 111, 114, -1};
  static int[] commandTypes = {4, 2, 3, 4, 2, 4, 3, 8, 7, 1, 4, 4, 8, 2, 8, 8, 8, 6, 8, 4, 4, 4, 4,
      4, 4, 4};
  /**
   * Seven groups; the group's position is passed to ItemType.load as the id, and a null entry
   * leaves a null at the same place in loadedItems.
   */
  static String[][] zooFiles = { {"/Poo.zoo"}, {"/BengalTiger.zoo", null, "/Chimpanzee.zoo", "/Giraffe.zoo", "/GiantPanda.zoo", null, null, null}, {
      "/BambooTree.zoo", "/RainforestFern.zoo", null, "/UmbrellaAcacia.zoo", null, "/OrchidTree.zoo", "/MangroveFern.zoo", null, null}, {"/StrongFence.zoo",
      "/MediumFence.zoo", "/SmallFence.zoo"}, {"/Ball.zoo", "/RubberDucky.zoo", "/Teddy.zoo", "/Bone.zoo"}, {"/Meat.zoo", "/FruitLeaves.zoo", "/BambooShoots.zoo"}, {
      "/Sign.zoo"}};
  // Six shorts per slot; entries 2 and 3 of each slot are read by frameWidth and frameHeight
  static short[] iconFrames = new short[] {0, 57, 11, 8, -3, -8,
                                          0, 38, 9, 10, -4, -2,
                                          0, 48, 9, 9, -4, 0,
                                          9, 48, 9, 9, -4, 0,
                                          18, 48, 9, 9, -4, -3,
                                          16, 0, 12, 12, 0, 0,
                                          0, 65, 7, 7, -5, -5,
                                          7, 65, 7, 7, -5, -5,
                                          11, 57, 9, 8, -3, -5,
                                          14, 65, 7, 7, -5, -5,
                                          21, 65, 7, 7, -5, -5,
                                          20, 57, 9, 8, -5, -4,
                                          0, 14, 12, 12, -2, -2,
                                          9, 38, 10, 9, -3, -4,
                                          12, 14, 12, 12, -2, -2,
                                          19, 38, 10, 9, -3, -3,
                                          0, 0, 16, 14, 0, 0,
                                          12, 26, 16, 10, 0, 0,
                                          0, 26, 12, 12, 0, 0
  };
  /**
   * Together the groups list each number from 0 to 18 exactly once, the same count as the 19
   * six-short slots in iconFrames.
   */
  static byte[][] frameGroups = new byte[][] {new byte[] {5}, new byte[] {18}, new byte[] {16}, new byte[] {17}, new byte[] {0, 1, 2, 3, 4}, new byte[] {
      6, 7, 8, 9, 10, 11}, new byte[] {12, 13, 14, 15}};
  /**
   * Same shape as zooFiles once loadAssets has run, and null before then.
   */
  static ItemType[][] loadedItems;
  /**
   * Steps finished so far; drawProgress scales the bar by progressCount / progressMax.
   */
  private int progressCount;
  /**
   * Starts at 1 so that, with no steps counted, drawProgress shows an empty bar before loadAssets
   * raises the total to 80.
   */
  private int progressMax = 1;
  /**
   * When true, loadObject returns null at once and counts no step.
   */
  private boolean stopped;
  /**
   * Running CRC register shared by resetCrc, updateCrc and getCrc; being static, only one checksum
   * can be in progress at a time, which is why writeCrc resets it first.
   */
  private static int crcValue;
  /**
   * Entry n is the register change for low byte n after eight bit steps, letting updateCrc consume
   * a whole byte with one lookup.
   */
  private static final int[] crcTable;

  static {
    String[] effectNames = {"menu", "happy", "ultrahappy", "sadicon", "event", "placeobj", "removeobj", "changesel",
        "confirm", "loveheart"};
    // Table-driven CRC-32 as used by PNG chunks
    crcTable = new int[256];
    // Each number is an exponent of the CRC-32 generator; the loop below sets bit 31 minus that
    // exponent, giving the bit-reversed form that a least-significant-bit-first table needs.
    byte[] crcPolynomial = new byte[] {0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};
    int crcPolyValue = 0;

    for (int j = 0; j < crcPolynomial.length; j++) {
      // For example exponent 0 sets bit 31 and exponent 26 sets bit 5, so the highest powers land
      // in the lowest bits.
      crcPolyValue |= 1 << 31 - crcPolynomial[j];
    }

    for (int i = 0; i < 256; i++) {
      int val = i;

      for (int j = 0; j < 8; j++) {
        // Java's >> copies the sign bit, so masking with 2147483647 clears bit 31 and makes this a
        // logical shift; without it, negative values would fill the top bit with ones.
        int shifted = val >> 1 & 2147483647;
        // The bit shifted out is the coefficient that decides whether the generator is subtracted
        // (XORed) in this step.
        val = (val & 1) != 0 ? crcPolyValue ^ shifted : shifted;
      }

      crcTable[i] = val;
    }

  }

  /**
   * Counts one progress step, loads the image through GameGraphics, then clears the inherited
   * dirty flag and refreshes the canvas so the bar can redraw after each file.
   */
  private Object loadObject(String name) {
    if (this.stopped) {
      return null;
    } else {
      this.progressCount++;
      Object object = GameGraphics.loadImage(name);
      this.dirty = false;
      GameCanvas.refresh();
      return object;
    }
  }

  // The loader is drawn into the screen's buffer whenever it is marked for redraw.
  final void layout(GameGraphics g) {
    drawProgress(g);
  }

  /**
   * Shows the splash image whenever image slot 12 is loaded, and the bar plus the text at string
   * index 115 only while the count is below the total, so the bar vanishes once progressCount
   * reaches progressMax.
   */
  final void drawProgress(GameGraphics g) {
    // x is really the bar's top edge: bar height is the text height plus 8, set 24 pixels above
    // the bottom of the canvas.
    int barHeight = GameGraphics.fontHeight(4) + 8;
    int x = GameCanvas.height - barHeight - 4;
    x -= 20;
    if (GameGraphics.getImage(12) != null) {
      g.drawImage(GameScreen.splashImage, GameCanvas.width >> 1, 2, 17);
    }

    // Bevel first: dark one-pixel lines on top and left, light ones on bottom and right, then the
    // fill inset by 2 pixels inside them.
    if (this.progressCount < this.progressMax) {
      int barWidth = GameCanvas.width - 8;
      int stringY = x + (barHeight - GameGraphics.fontHeight(4) >> 1);
      g.setColor(0x404040);
      g.fillRect(4, x, barWidth, 1);
      g.fillRect(4, x, 1, barHeight);
      g.setColor(0xC0C0C0);
      g.fillRect(4, x + barHeight - 1, barWidth, 1);
      g.fillRect(4 + barWidth - 1, x, 1, barHeight);
      // For a 176-pixel canvas the frame is 168 wide and the fill can span 164; at 40 of 80 steps
      // the fill is 40 * 164 / 80 = 82 pixels.
      int fillWidth = this.progressCount * (barWidth - 4) / this.progressMax;
      x += 2;
      // The inner fill loses 3 pixels top and bottom of the frame, so it sits fully inside the
      // bevel lines.
      barHeight -= 6;
      g.setColor(0xC0C0C0);
      g.drawRect(6, x, fillWidth, barHeight);
      g.setColor(0x404040);
      g.drawRect(7, x + 1, fillWidth, barHeight);
      g.setColor(8421504);
      g.fillRect(7, x + 1, fillWidth, barHeight);
      g.drawString(4, 16777215, getString(115), GameCanvas.width >> 1, stringY, 17);
    }
  }

  /**
   * Counts the step before ItemType.load runs, so a file that throws still advances the bar; the
   * exception goes to the caller, which in loadAssets stores null for that slot.
   */
  final ItemType loadItem(String fname, int id) throws IOException {
    this.progressCount++;
    ItemType type = ItemType.load(fname, id);
    this.dirty = false;
    GameCanvas.refresh();
    return type;
  }

  /**
   * No range check of its own; an index outside strings throws ArrayIndexOutOfBoundsException.
   */
  static final String getString(int index) {
    return strings[index];
  }

  final void loadAssets() throws IOException {
    // The refresh makes the empty bar visible before the first file is read.
    this.progressMax = 80;
    GameCanvas.refresh();

    int i;
    // Every one of the 41 paths counts exactly one step whichever branch it takes, so the bar
    // moves evenly even for slots not loaded here.
    for (i = 0; i < 41; i++) {
      // Paths starting with "/ui" and slots 36 and 40 are not read in this loop; their image slots
      // keep whatever they already held.
      if (!imagePaths[i].startsWith("/ui") && i != 36 && i != 40) {
        // Slot 14 shares the image already loaded for slot 13 instead of reading its own file,
        // which relies on slot 13 coming earlier in the loop.
        if (i == 14) {
          this.progressCount++;
          GameGraphics.images[i] = GameGraphics.images[13];
        } else {
          GameGraphics.images[i] = this.loadObject(imagePaths[i]);
          // Passing false on each image keeps the display moving between files during what would
          // otherwise be one long blocking load.
          GameCanvas.update(false);
        }
      } else {
        this.progressCount++;
      }
    }

    // Built fresh on every call, replacing any earlier table.
    loadedItems = new ItemType[zooFiles.length][];

    for (i = 0; i < zooFiles.length; i++) {
      loadedItems[i] = new ItemType[zooFiles[i].length];

      for (int j = 0; j < zooFiles[i].length; j++) {
        try {
          // The group index i is the id; a null path in zooFiles still goes through loadItem and,
          // if that throws, the catch below stores null.
          loadedItems[i][j] = this.loadItem(zooFiles[i][j], i);
        } catch (Exception e) {
          loadedItems[i][j] = null;
        }

        // A missing item is only logged; loading carries on, so callers of loadedItems must expect
        // null entries.
        if (loadedItems[i][j] == null) {
          System.out.println(zooFiles[i][j] + "not found");
        }

        GameCanvas.update(false);
      }
    }

  }

  /**
   * Returns only for state 25; any other value throws IllegalThreadStateException.
   */
  final void checkState(int state) {
    if (state == 25) {
      return;
    }
    throw new IllegalThreadStateException();
  }

  static final int frameWidth(short[] s, int slot) {
    // (slot << 1) + (slot << 2) is slot * 6, the stride of one slot. For slot 3 the offset is 20,
    // which reads 9 from iconFrames.
    int offset = (slot << 1) + (slot << 2) + 2;
    return s[offset];
  }

  static final int frameHeight(short[] s, int slot) {
    // Same six-short stride as frameWidth, one entry further on. For slot 3 the offset is 21.
    int offset = (slot << 1) + (slot << 2) + 2 + 1;
    return s[offset];
  }

  /**
   * Reads four bytes as an unsigned big-endian number, the byte order PNG uses for chunk lengths.
   */
  private static long readBigEndianInt(byte[] source, int offset) {
    int b1 = source[offset++];
    int b2 = source[offset++];
    int b3 = source[offset++];
    int b4 = source[offset];
    // Java bytes are signed, so each value from -128 to -1 is moved to 128 to 255 before shifting.
    if (b1 < 0) {
      b1 += 256;
    }

    if (b2 < 0) {
      b2 += 256;
    }

    if (b3 < 0) {
      b3 += 256;
    }

    if (b4 < 0) {
      b4 += 256;
    }

    // The shifts happen in int, so a first byte of 128 or more gives a negative int, which widens
    // to a negative long; callers cast back to int, keeping the same 32 bits.
    long result = b1 << 24 | b2 << 16 | b3 << 8 | b4;
    return result;
  }

  static final void resetCrc() {
    // All ones is the CRC-32 starting value; getCrc inverts the register at the end, as the same
    // algorithm requires.
    crcValue = 0xFFFFFFFF;
  }

  static final int getCrc() {
    // The mask has no effect on an int; the result is the inverted register.
    return ~crcValue & 0xFFFFFFFF;
  }

  static final void updateCrc(byte newByte) {
    // The byte is sign-extended, but & 255 keeps only its low eight bits for the table index; the
    // & 16777215 mask makes the >> 8 a logical shift.
    crcValue = crcTable[(crcValue ^ newByte) & 255] ^ crcValue >> 8 & 16777215;
  }

  static final void updateCrcRange(byte[] data, int offset, int length) {
    // Feeds bytes offset to offset + length - 1 in order; the caller must keep that range inside
    // data.
    for (int i = 0; i < length; i++) {
      updateCrc(data[i + offset]);
    }

  }

  // Returns the data offset and length of the chunk that follows the IHDR chunk of a PNG
  private static int[] findChunk(byte[] image) {
    // PNG files open with an 8-byte signature, so the first chunk, IHDR, starts at offset 8.
    int offsetToIHDR = 8;
    int ihdrLength = (int) readBigEndianInt(image, offsetToIHDR);
    // A chunk is 4 length bytes, 4 type bytes, its data and a 4-byte CRC; with the usual 13-byte
    // IHDR the next chunk starts at 8 + 12 + 13 = 33.
    int offsetToNextChunk = offsetToIHDR + 12 + ihdrLength;
    int chunkLength = (int) readBigEndianInt(image, offsetToNextChunk);
    int[] ret = new int[2];
    // Skips that chunk's length and type, so with the example above the data starts at 41.
    ret[0] = offsetToNextChunk + 8;
    ret[1] = chunkLength;
    return ret;
  }

  // Recomputes the CRC over chunk type and data and stores it after the data
  private static void writeCrc(byte[] image, int chunkOffset, int chunkLength) {
    resetCrc();
    // PNG chunk CRCs cover the 4 type bytes plus the data, hence starting 4 bytes before the data
    // and running 4 bytes longer.
    updateCrcRange(image, chunkOffset - 4, chunkLength + 4);
    int crc = getCrc();
    int crc1 = crc >> 24 & 255;
    int crc2 = crc >> 16 & 255;
    int crc3 = crc >> 8 & 255;
    int crc4 = crc & 255;
    // Maps 128 to 255 into -128 to -1, the signed byte range, before each cast below.
    if (crc1 > 127) {
      crc1 += -256;
    }

    if (crc2 > 127) {
      crc2 += -256;
    }

    if (crc3 > 127) {
      crc3 += -256;
    }

    if (crc4 > 127) {
      crc4 += -256;
    }

    // The CRC goes most significant byte first, right after the data, where PNG expects it.
    image[chunkOffset + chunkLength + 0] = (byte) crc1;
    image[chunkOffset + chunkLength + 1] = (byte) crc2;
    image[chunkOffset + chunkLength + 2] = (byte) crc3;
    image[chunkOffset + chunkLength + 3] = (byte) crc4;
  }

  // Copies the image and turns the palette into greenish greys: the triples are taken from byte 1
  // of the chunk, so the high byte lands on green (the facing menu's 绿色 view; entry 0 keeps its red)
  static final byte[] tintLight(byte[] image) {
    int[] chunkParams = findChunk(image);
    int chunkOffset = chunkParams[0];
    int chunkLength = chunkParams[1];
    // Works on a copy, so the caller's array is left unchanged and both versions can be kept.
    byte[] tinted = new byte[image.length];
    System.arraycopy(image, 0, tinted, 0, image.length);
    byte[] imageData = tinted;

    // Steps three bytes at a time, rewriting each group with one grey level derived from its sum.
    for (int i = 1; i < chunkLength; i += 3) {
      int b1 = imageData[chunkOffset + i + 0] & 255;
      int b2 = imageData[chunkOffset + i + 1] & 255;
      int b3 = imageData[chunkOffset + i + 2] & 255;
      // The sum of three bytes is at most 765, so the level is 0 to 85 and ca stays at or below
      // 255. For example, white (255,255,255) becomes (85,255,85).
      int luminance = (b1 + b2 + b3) / 9;
      int ca = luminance + 170;
      int cb = luminance;
      if (luminance > 255) {
        cb = 255;
      }

      if (ca > 255) {
        ca = 255;
      }

      if (luminance > 127) {
        cb += -256;
      }

      if (ca > 127) {
        ca += -256;
      }

      imageData[chunkOffset + i + 0] = (byte) ca;
      imageData[chunkOffset + i + 1] = (byte) cb;
      imageData[chunkOffset + i + 2] = (byte) cb;
    }

    // Without a matching CRC a PNG decoder can reject the changed chunk, so the checksum is
    // recomputed after every byte has been rewritten.
    writeCrc(imageData, chunkOffset, chunkLength);
    return imageData;
  }

  // Copies the image and turns the palette into reddish greys: the triples are taken from byte 1
  // of the chunk, so the high byte lands on the next entry's red (the facing menu's 红色 view)
  static final byte[] tintDark(byte[] image) {
    int[] chunkParams = findChunk(image);
    int chunkOffset = chunkParams[0];
    int chunkLength = chunkParams[1];
    // As in tintLight, the original array is left untouched.
    byte[] tinted = new byte[image.length];
    System.arraycopy(image, 0, tinted, 0, image.length);
    byte[] imageData = tinted;

    for (int i = 1; i < chunkLength; i += 3) {
      int b1 = imageData[chunkOffset + i + 0] & 255;
      int b2 = imageData[chunkOffset + i + 1] & 255;
      int b3 = imageData[chunkOffset + i + 2] & 255;
      // The sum of three bytes is at most 765, so the level is 0 to 127 and ca is at most 254. For
      // example, white (255,255,255) becomes (254,127,127).
      int luminance = (b1 + b2 + b3) / 6;
      int ca = luminance + 127;
      int cb = luminance;
      if (luminance > 255) {
        cb = 255;
      }

      if (ca > 255) {
        ca = 255;
      }

      if (luminance > 127) {
        cb += -256;
      }

      if (ca > 127) {
        ca += -256;
      }

      // Here the raised value ca goes into the third byte of each group, where tintLight puts it
      // in the first.
      imageData[chunkOffset + i + 0] = (byte) cb;
      imageData[chunkOffset + i + 1] = (byte) cb;
      imageData[chunkOffset + i + 2] = (byte) ca;
    }

    // Same CRC rewrite as tintLight, needed for the same reason.
    writeCrc(imageData, chunkOffset, chunkLength);
    return imageData;
  }

  /**
   * Each record in /menu.dat is one count byte, one short and then (count) groups of int, byte,
   * int, nine bytes each; records are skipped in order until the one numbered id, which is read
   * into the menu. Returns false on any exception, such as end of stream when id is past the last
   * record, possibly after some menu arrays are already replaced.
   */
  static final boolean loadMenu(MainMenu menu, int id) {
    try {
      DataInputStream dis = new DataInputStream(ZooMIDlet.instance.getClass().getResourceAsStream("/menu.dat"));

      int menuSize;
      do {
        // The byte is signed, so a stored value of n gives n + 1 slots; slot 0 holds only the
        // short, and items fill slots 1 to n.
        menuSize = dis.readByte() + 1;
        // Checked before reading the record's body, so the stream is left just after the count
        // byte of the wanted record.
        if (id-- == 0) {
          break;
        }

        // Skips the rest of an unwanted record: its short, then nine bytes per item.
        dis.readShort();

        for (int i = 1; i < menuSize; i++) {
          dis.readInt();
          dis.readByte();
          dis.readInt();
        }
      } while (true);

      // All four arrays are replaced with fresh ones, so selectedIndex starts at zero and
      // itemIds[0] and itemTypes[0] stay 0.
      menu.itemIds = new int[menuSize];
      menu.itemTypes = new byte[menuSize];
      menu.itemMasks = new int[menuSize];
      menu.selectedIndex = new byte[menuSize];
      // Slot 0 takes its mask from the record's short, while items use full ints.
      menu.itemMasks[0] = dis.readShort();

      for (int i = 1; i < menuSize; i++) {
        menu.itemIds[i] = dis.readInt();
        menu.itemTypes[i] = dis.readByte();
        menu.itemMasks[i] = dis.readInt();
        // An item of type 20 removes its own bit from the masks of all items before it; for
        // example item 3 clears bit 8 in masks 0, 1 and 2, while later items keep that bit. Java
        // shifts ints by the count modulo 32, so item 33 would clear bit 2 instead.
        if (menu.itemTypes[i] == 20) {
          for (int j = 0; j < i; j++) {
            menu.itemMasks[j] &= ~(1 << i);
          }
        }

        // Items of type 8 get the same treatment, but only when menuFlag is 0 and menuMode is 1.
        if (ZooMIDlet.menuFlag == 0 && ZooMIDlet.menuMode == 1 && menu.itemTypes[i] == 8) {
          for (int j = 0; j < i; j++) {
            menu.itemMasks[j] &= ~(1 << i);
          }
        }
      }

      // Reached only after the whole record is read; the stream is closed here and the menu
      // reported loaded.
      dis.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  GameAssets() {
    this.kind = 8;
  }
}
