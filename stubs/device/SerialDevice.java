package device;

/**
 * Stand-in for the serial-port library's device entry (no registry serves that library): one tty
 * device file found by SerialDeviceScanner, with its name, its driver type and its path.
 */
public class SerialDevice {
    private final String name;
    private final String type;
    private final String path;

    public SerialDevice(String name, String type, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
