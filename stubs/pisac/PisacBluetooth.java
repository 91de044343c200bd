/*
 * Stand-in for a Bluetooth thermal receipt printer (a device): a Robolectric shadow of
 * BluetoothSocket that keeps the bytes the app writes once connected. Pair the printer with
 * ShadowBluetoothAdapter.setBondedDevices; read ISPIS to see the print.
 */
package pisac;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class PisacBluetooth {
    public static final ByteArrayOutputStream ISPIS = new ByteArrayOutputStream();
    private boolean spojen;

    @Implementation protected void connect() { spojen = true; }

    @Implementation protected OutputStream getOutputStream() throws IOException {
        if (!spojen) throw new IOException("Nije spojeno.");
        return ISPIS;
    }

    @Implementation protected void close() { spojen = false; }
}
