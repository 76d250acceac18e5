package lib.base;

/**
 * Names of the events sent to the page ("EVENT_" + name): 1 ready, 2 resume, 3 pause.
 */
public final class EventNames {

    private EventNames() {
    }

    public static String nameOf(int event) {
        switch (event) {
            case 1:
                return "READY";
            case 2:
                return "RESUME";
            case 3:
                return "PAUSE";
            default:
                return String.valueOf(event);
        }
    }
}
