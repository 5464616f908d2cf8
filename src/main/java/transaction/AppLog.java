package transaction;

import android.content.Context;

import com.pridalia.finkiosk.modules.USBController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's log file and its upload archive, and the request frames sent to a Bluetooth reader
 * (in the frame layout USBController defines).
 */
public final class AppLog {
    /** A signature is being taken; cleared when its data turns out wrong. */
    public static boolean signInProgress = false;
    /** Log lines are written only while this is set. */
    public static boolean writeEnable = true;

    static File logFile(Context context) {
        return new File(context.getFilesDir(), "app.log");
    }

    /** Appends one time-stamped line to the app's log; empty text leaves it as it is. */
    public static synchronized void log(Context context, String text) {
        if (!writeEnable || text.isEmpty()) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile(context), StandardCharsets.UTF_8, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the app's log into the archive upload/<bizNo>_<productNo>_<time>.zip and returns it, or
     * returns null when there is no log.
     */
    public static synchronized File createLogFile(Context context, String bizNo, String productNo) {
        File log = logFile(context);
        if (log.length() == 0) {
            return null;
        }
        File archive = new File(new File(context.getFilesDir(), "upload"),
                bizNo + "_" + productNo + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
             FileInputStream in = new FileInputStream(log)) {
            zip.putNextEntry(new ZipEntry(log.getName()));
            in.transferTo(zip);
            zip.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        log.delete();
        return archive;
    }

    /** True when there was a log and its archive is stored for upload. */
    public static boolean saveLogFile(File archive) {
        return archive != null && archive.isFile() && archive.length() > 0;
    }

    public static byte[] statusRequest() {
        return USBController.buildFrame(USBController.TYPE_STATUS, new byte[0]);
    }

    public static byte[] deviceInfoCommand() {
        return USBController.buildFrame(USBController.TYPE_DEVICE_INFO, new byte[0]);
    }

    public static byte[] initCommand() {
        return USBController.buildFrame(USBController.TYPE_RESET, new byte[0]);
    }

    /** The pairing PIN goes to the reader as its SHA-256 digest. */
    public static byte[] hashPin(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.US_ASCII));
            return USBController.buildFrame(USBController.TYPE_PIN, digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
