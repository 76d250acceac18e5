package device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Stand-in for the serial-port library's device scanner (no registry serves that library). It lists
 * the tty device files of this machine: each driver line of /proc/tty/drivers names a device path
 * prefix (e.g. /dev/ttyS) and a type (e.g. serial), and every file under /dev with that prefix is
 * one device. The system property {@code serialport.dir} points it at a folder instead: every file
 * there whose name starts with "tty" is a device of type "serial".
 */
public class SerialDeviceScanner {

    public ArrayList<SerialDevice> scan() {
        ArrayList<SerialDevice> devices = new ArrayList<>();
        String dir = System.getProperty("serialport.dir");
        if (dir != null && !dir.isEmpty()) {
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("tty")) {
                        devices.add(new SerialDevice(file.getName(), "serial", file.getAbsolutePath()));
                    }
                }
            }
            return devices;
        }
        File[] devFiles = new File("/dev").listFiles();
        if (devFiles == null) {
            return devices;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "<driver> <path prefix> <major> <minor range> <type>"; the driver name may hold blanks
                String[] parts = line.trim().split(" +");
                if (parts.length < 5) {
                    continue;
                }
                String prefix = parts[parts.length - 4];
                String type = parts[parts.length - 1];
                for (File file : devFiles) {
                    if (file.getAbsolutePath().startsWith(prefix)) {
                        devices.add(new SerialDevice(file.getName(), type, file.getAbsolutePath()));
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return devices;
    }
}
