package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class botonera extends AppCompatActivity {

	// Definición de variables de la clase
	general oGeneral;

	// Efecto de cambio de brillo al clicar los botones
	final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
  
	// Estas variables se usan en la asignación de fuentes
	Typeface fuenteTitulo = null;
	Typeface fuenteNormal = null;
  
	// El botón atrás no hace nada en esta ventana
    @Override
    public void onBackPressed() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_botonera);
		
        //======================================================================================================//
        //															DISEÑO										//
        //======================================================================================================//
		// Obtenemos las fuentes
		fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
		fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

		oGeneral = new general(getApplicationContext());

		// Obtenemos los TextView correspondientes para asignarle la fuente
		TextView txtTitulo = (TextView) findViewById(R.id.txtTitulo);
		// Obtenemos los Button para asignarles la fuente y para establecer su altura
		Button btnBusqueda1 = (Button) findViewById(R.id.btnBusqueda1);
		Button btnBusqueda2 = (Button)findViewById(R.id.btnBusqueda2);
		Button btnBusqueda3 = (Button)findViewById(R.id.btnBusqueda3);
		Button btnBusqueda4 = (Button)findViewById(R.id.btnBusqueda4);
		// Asignado las fuentes a los componentes
		txtTitulo.setTypeface(fuenteTitulo);
		btnBusqueda1.setTypeface(fuenteTitulo);
		btnBusqueda2.setTypeface(fuenteTitulo);
		btnBusqueda3.setTypeface(fuenteTitulo);
		btnBusqueda4.setTypeface(fuenteTitulo);

		// Obtenemos las medidas de la pantalla para posteriormente obtener si la aplicación está en formato horizontal o vertical
		DisplayMetrics medidas = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(medidas);
		int ancho = medidas.widthPixels;
		int alto = medidas.heightPixels;
		// Comprobamos si está en vertical; si lo está, la altura de los botones es la mitad de la anchura
		if (ancho < alto){
			btnBusqueda1.setHeight(ancho/2);
			btnBusqueda2.setHeight(ancho/2);
			btnBusqueda3.setHeight(ancho/2);
			btnBusqueda4.setHeight(ancho/2);
		}
		//======================================================================================================//
	    //											FIN DISEÑO													//
	    //======================================================================================================//
		
	    //======================================================================================================//
	    //													BOTON 1												//
	    //======================================================================================================//	
		btnBusqueda1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try {
					// Animación del cambio de brillo
					view.startAnimation(buttonClick);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("AA_REFERENCIA", "");
					editor.putString("AA_CODIGO_MOTOR", "");
					editor.putString("AA_SUPERFAMILIA", "");
					editor.putString("AA_FILTRO_COCHE", "");

					editor.commit();

					// Definimos la Activity que vamos a abrir al pulsar el botón
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					// Lanzamos la nueva Activity
					startActivity(intent);
				}catch (Exception e) {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		//======================================================================================================//
	    //												 FIN BOTON 1											//
	    //======================================================================================================//	
		
	    //======================================================================================================//
	    //													BOTON 2												//
	    //======================================================================================================//	
		btnBusqueda2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				try {
					// Animación del cambio de brillo
					view.startAnimation(buttonClick);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("AA_REFERENCIA", "");
					editor.putString("AA_CODIGO_MOTOR", "");
					editor.putString("AA_SUPERFAMILIA", "");
					editor.putString("AA_FILTRO_COCHE", "");

					editor.commit();
					// Definimos la Activity que vamos a abrir al pulsar el botón
					Intent intent = new Intent(getApplicationContext(), referencia.class);
					// Lanzamos la nueva Activity
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}

			}
		});
		//======================================================================================================//
	    //												 FIN BOTON 2											//
	    //======================================================================================================//

	    //======================================================================================================//
	    //													BOTON 3												//
	    //======================================================================================================//
		btnBusqueda3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// Animación del cambio de brillo
					v.startAnimation(buttonClick);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("AA_REFERENCIA", "");
					editor.putString("AA_CODIGO_MOTOR", "");
					editor.putString("AA_SUPERFAMILIA", "");
					editor.putString("AA_FILTRO_COCHE", "");

					editor.commit();
					// Definimos la Activity que vamos a abrir al pulsar el botón
					Intent intent = new Intent(getApplicationContext(), superfamilias.class);
					// Lanzamos la nueva Activity
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}

			}
		});
		//======================================================================================================//
	    //												 FIN BOTON 3											//
	    //======================================================================================================//
		
	    //======================================================================================================//
	    //													BOTON 4												//
	    //======================================================================================================//	
		btnBusqueda4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// Animación del cambio de brillo
					v.startAnimation(buttonClick);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("AA_REFERENCIA", "");
					editor.putString("AA_CODIGO_MOTOR", "");
					editor.putString("AA_SUPERFAMILIA", "");
					editor.putString("AA_FILTRO_COCHE", "");

					editor.commit();
					// Definimos la Activity que vamos a abrir al pulsar el botón
					Intent intent = new Intent(getApplicationContext(), acercade.class);
					// Lanzamos la nueva Activity
					startActivity(intent);
				}catch (Exception e) {
					Toast.makeText(getApplicationContext(), "ERROR" + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		//======================================================================================================//
	    //												 FIN BOTON 4											//
	    //======================================================================================================//
	    
	    
	    //======================================================================================================//
	    //															MENU										//
	    //======================================================================================================//

		// Obtenemos los componentes de la navegación
		NavigationView navigationView2 = (NavigationView) findViewById(R.id.navview);
		// Obtenemos la cabecera
		View headerLayout = navigationView2.getHeaderView(0);

		// Asigno los datos del Usuario y las fuentes
		oGeneral.putName(headerLayout);

		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final NavigationView navigationView = (NavigationView) findViewById(R.id.navview);

		navigationView2.getMenu().getItem(0).setChecked(true);
		
		//======================================================================================================//
		//														FIN MENU										//
		//======================================================================================================//
		
		
	    //======================================================================================================//
	    //														BOTON MENU										//
	    //======================================================================================================//
		ImageView imageMenu =(ImageView)findViewById(R.id.imageMenu);

		imageMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Abrimos el drawerLayout para que se vea el menu
				drawerLayout.openDrawer(Gravity.END);
			}
		});

		//======================================================================================================//
		//													FIN BOTON MENU										//
		//======================================================================================================//

		//======================================================================================================//
		//													Detectar click menu la aplicación					//
		//======================================================================================================//
		// seleccionamos para que detecte cuando el usuario selecciona una opción del menú
		// y dependiendo de cual abriremos una ventana u otra.
		navigationView.setNavigationItemSelectedListener(
			new NavigationView.OnNavigationItemSelectedListener() {

				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {
					return oGeneral.menu(menuItem, drawerLayout);
				}
			});
		//======================================================================================================//
		//												FIN Detectar click menu la aplicación					//
		//======================================================================================================//

	}
}
