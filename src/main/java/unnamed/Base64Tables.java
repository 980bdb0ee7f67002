package unnamed;

public abstract class Base64Tables {

    public static final byte[] standardAlphabet;

    static {
        // Reading the static field makes sure qq is initialized first.
        qq companion = qq.h;
        // Standard alphabet with + and /; the second table uses - and _ instead.
        standardAlphabet = pq.m("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").e;

        // The result is not kept; only the call itself runs here.
        pq.m("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }

}
