package cyrarel.room6.rc.resources;

/**
 * ユーザリソースファイルを参照するためのクラス
 * aaptがリソースXMLからコード生成するものでユーザによる編集不可
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static final int filepaths = 0x7f0e0000;
    }
}
