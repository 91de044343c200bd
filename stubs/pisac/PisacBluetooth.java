/*
 * Stand-in for a Bluetooth thermal receipt printer (a device): a Robolectric shadow of
 * BluetoothSocket that keeps, per printer address, the bytes the app writes once connected.
 * Pair the printer with ShadowBluetoothAdapter.setBondedDevices; read ISPISANO to see the print.
 */
package pisac;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BluetoothSocket.class)
public class PisacBluetooth {
    public static final Map<String, ByteArrayOutputStream> ISPISANO = new ConcurrentHashMap<>();
    @RealObject private BluetoothSocket uticnica;
    private boolean spojen;

    @Implementation protected void connect() { spojen = true; }

    @Implementation protected boolean isConnected() { return spojen; }

    @Implementation protected OutputStream getOutputStream() throws IOException {
        if (!spojen) throw new IOException("Nije spojeno.");
        return ISPISANO.computeIfAbsent(uticnica.getRemoteDevice().getAddress(), a -> new ByteArrayOutputStream());
    }

    @Implementation protected void close() { spojen = false; }
}
