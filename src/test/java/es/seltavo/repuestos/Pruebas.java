package es.seltavo.repuestos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tienda.ServidorTienda;

// Ayudas de las pruebas: esperar a los hilos de la app y leer la siguiente ventana que abre
final class Pruebas {

    private Pruebas() {
    }

    // Arranca el sustituto del servidor de la tienda y apunta la app a él
    static ServidorTienda arrancarTienda() throws Exception {
        ServidorTienda tienda = ServidorTienda.iniciar(0);
        System.setProperty("repuestos.servidor", tienda.servidor());
        System.setProperty("repuestos.url", tienda.url());
        return tienda;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Entra en la app por su pantalla de login, como un usuario; devuelve la ventana que abre
    static Intent entrar(String usuario, String password) {
        login pantalla = Robolectric.buildActivity(login.class).setup().get();
        ((EditText) pantalla.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) pantalla.findViewById(R.id.txtPassword)).setText(password);
        pantalla.findViewById(R.id.btnEntrar).performClick();
        return siguienteVentana();
    }

    // Procesa el hilo principal hasta que se cumple la condición (los hilos de la app van aparte)
    static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("No se cumplió la condición a tiempo");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Espera a que la app abra otra ventana y la devuelve
    static Intent siguienteVentana() {
        final Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    // Crea la carpeta Download, como la tiene un dispositivo; FileProvider guarda en una caché estática las
    // carpetas que leyó, y Robolectric da a cada prueba otro almacenamiento externo: se vacía la caché
    static void prepararDescargas() {
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // El PDF abierto está en Download con lo que sirvió la tienda, y se abre por el FileProvider
    static File comprobarPdf(Intent ver, String fichero, ServidorTienda tienda) throws Exception {
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals("content://es.seltavo.repuestos.provider/descargas/" + fichero, ver.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, ver.getFlags());
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + fichero);
        try (InputStream servido = new URL(tienda.servidor() + "ficheros/" + fichero).openStream()) {
            assertArrayEquals(servido.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        return file;
    }
}
