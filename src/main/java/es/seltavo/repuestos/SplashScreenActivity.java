package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {
	general oGeneral;

    // Define la duración del Splash (1000 = 1 segundo).
	private static final long SPLASH_SCREEN_DELAY = 1000;

    // Estas variables se usan en la asignación de fuentes
	Typeface fuenteTitulo = null;
	Typeface fuenteNormal = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		oGeneral = new general(this);

		// Obtenemos las fuentes
		fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
		fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");
    	// Le decimos a la aplicación que esta ventana estará en modo Vertical
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Le indicamos que no dibuje el titulo
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Mostramos la imagen que hemos creado para esta ventana
        setContentView(R.layout.activity_splash_screen);

        TextView lblError2 = (TextView)findViewById(R.id.lblError2);
        lblError2.setTypeface(fuenteNormal);

    	// Efecto de cambio de brillo al pulsar el botón de refrescar
		final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);

    	// Ejecutamos el temporizador para que se quede quieta la ventana el tiempo indicado
    	// y después se lanza el nuevo activity
		TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
            	// Si hay conexión se continua el flujo normal
            	if (oGeneral.isNetDisponible()){
        			SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        			final String sUsuario = settings2.getString("AA_USUARIO", "");
        			final String sPassword = settings2.getString("AA_PASSWORD", "");

                    if (sUsuario.equals("") || sPassword.equals("")) {
                        Intent intent = new Intent().setClass(SplashScreenActivity.this, login.class);
                        // Lanzamos el nuevo activyt
                        startActivity(intent);
                    }else{
                        // El envio de datos está separado en un nuevo hilo
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String sUsuarios = enviarDatosGET(sUsuario, sPassword);
                                if(!sUsuarios.equals("")){
                                    setUsuario(sUsuarios, sPassword);
                                    Intent intent = new Intent(getApplicationContext(), popups.class);
                                    // Lanzamos el nuevo activyt
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent().setClass(SplashScreenActivity.this, login.class);
                                    // Lanzamos el nuevo activyt
                                    startActivity(intent);
                                }
                            }
                        });
                        thread.start();
                    }

            	}else{
					runOnUiThread(new Runnable() {
						public void run() {
							//Hacer cosas en el hilo principal...
							try {
								// Mostrar mensaje de error de conexión
								RelativeLayout lError = (RelativeLayout)findViewById(R.id.layoutError);
								lError.setVisibility(View.VISIBLE);
							} catch (Exception e) {
							}
						}
					});
            	}
            }
        };
        Timer timer = new Timer();
        // Nos aseguramos de lanzar la ventana en x milesimas de segundo
        timer.schedule(task, SPLASH_SCREEN_DELAY);

		ImageView imageRefrescar = (ImageView)findViewById(R.id.imageRefrescar);
		imageRefrescar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Si se conecta con internet volvemos a ejecutar al aplicación desde el principio
					v.startAnimation(buttonClick);
					Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
					// Lanzamos el nuevo activyt
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void setUsuario(String usuario, String password){
		try {
			// Deserializa el JSON a Usuario
			JSONObject json_data = new JSONObject(usuario);
			// Creamos la instancia a la configuración de las variables de configuración del usuario
			SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Cargamos la instancia a la configuración de las variables de configuración de usuario para poder almacenar los datos correctamente
			SharedPreferences.Editor editor = settings2.edit();

			// Guardamos las variables de configuración de Usuario
			editor.putString("AA_CODIGO", json_data.getString("codigo"));
			editor.putString("AA_NOMBRE", json_data.getString("nombre"));
			editor.putString("AA_USUARIO", json_data.getString("usuario"));
			editor.putString("AA_PASSWORD", password);
			editor.putString("AA_CORREO", json_data.getString("correo"));
			// Dependiendo de los precios que tenga el cliente se le asisnará uno por defecto, primero los superiores y luego los inferiores
			if (json_data.getString("precio2").equals("S")){
				editor.putString("AA_PRECIO", "2");
			}else{
				if (json_data.getString("precio3").equals("S")){
					editor.putString("AA_PRECIO", "3");
				}else{
					if (json_data.getString("precio4").equals("S")){
						editor.putString("AA_PRECIO", "4");
					}else{
						if (json_data.getString("precio5").equals("S")){
							editor.putString("AA_PRECIO", "5");
						}else{
							editor.putString("AA_PRECIO", "1");
						}
					}
				}
			}
			editor.putString("AA_TIPO_CLIENTE", json_data.getString("tipo_cliente"));
			editor.putString("AA_PROVINCIA", json_data.getString("provincia"));
			// Ejecutamos el guardado de las variables configuración del usuario
			editor.commit();

		} catch (Exception e) {
			// Se llama desde el hilo de validación: el aviso se muestra en el hilo principal
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	// Nos validamos en el servidor para obtener el usuario
    public String enviarDatosGET(String usuario, String password) {
        try {
            String sResultadoLogin;

            String data = "usuario=" + URLEncoder.encode(usuario, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            sResultadoLogin=oGeneral.excutePost("app/validateuser/", data);

            return sResultadoLogin;
        } catch (Exception e) {
            // Se llama desde el hilo de validación: el aviso se muestra en el hilo principal
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            // Vacío, como excutePost cuando falla: el que llama vuelve al login
            return "";
        }
    }
}
