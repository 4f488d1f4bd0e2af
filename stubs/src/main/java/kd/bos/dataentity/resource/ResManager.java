// Stand-in for the Cosmic platform (kd.bos): multi-language resources; gives the default (Chinese) text.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
