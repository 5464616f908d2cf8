/*
 * Stand-in for the USB link to the card reader: a Robolectric shadow of UsbDeviceConnection that
 * hands the app's OUT reports to the plugged-in CardReader and answers IN reads with its reports
 * (Robolectric's own shadow cannot deliver IN data).
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ReaderConnection {
    /**
     * Succeeds only while CardReader.usb is set, ignoring the interface and force flag that the
     * platform call acts on.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return CardReader.usb != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /**
     * Does nothing, where the platform call releases the connection's resources.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        CardReader reader = CardReader.usb;
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.receive(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        return reader.read(buffer, offset, length, timeout);
    }
}
