package es.seltavo.repuestos;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

public class acercade extends AppCompatActivity implements
		YouTubePlayer.OnInitializedListener {
	
	// Definición de variables
	general oGeneral;
	final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);
	// Estas variables se usan en la asignación de fuentes
	Typeface fuenteTitulo = null;
	Typeface fuenteNormal = null;

    private String YouTubeKey = "YOUR_YOUTUBE_API_KEY";
	private String video = "x7EgRCREH-8";
	private YouTubePlayerFragment playerFragment;
	private YouTubePlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acercade);

		//======================================================================================================//
		//															VIDEO										//
		//======================================================================================================//
		// Obtenemos el fragmento del video
		playerFragment = (YouTubePlayerFragment) this.getFragmentManager().findFragmentById(R.id.fr_video);
		// Inicializamos el video con la key y la clase, le enviamos esta Activity ya que es la
		// implementación de las interfaces que debe tener un player del video
		playerFragment.initialize(YouTubeKey, this);
		// Obtenemos el contenedor donde estará el video
		LinearLayout frame = (LinearLayout) findViewById(R.id.layoutVideo);

		//Mostramos el contenedor del video si hay código de video y reproductor
		if(video != "" && video != "null" && mPlayer != null){
			frame.setVisibility(View.VISIBLE);
			mPlayer.cueVideo(video);
		}

		//======================================================================================================//
		//															DISEÑO										//
		//======================================================================================================//
		// Obtenemos las fuentes
		fuenteTitulo = Typeface.createFromAsset(getAssets(), "fonts/Alwyn.ttf");
		fuenteNormal = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");

		oGeneral = new general(getApplicationContext());

		// Obtenemos los TextView correspondientes para asignarle la fuente
		TextView txtTitulo = (TextView) findViewById(R.id.txtTitulo);
		TextView txtTitulo2 = (TextView) findViewById(R.id.txtTitulo2);
		TextView txtTitulo3 = (TextView) findViewById(R.id.txtTitulo3);
		TextView txtTitulo4 = (TextView) findViewById(R.id.txtTitulo4);
		TextView txtTitulo5 = (TextView) findViewById(R.id.txtTitulo5);
		TextView txtTitulo6 = (TextView) findViewById(R.id.txtTitulo6);
		TextView txtTitulo7 = (TextView) findViewById(R.id.txtTitulo7);

		// Asignado las fuentes a los componentes
		txtTitulo.setTypeface(fuenteTitulo);
		txtTitulo2.setTypeface(fuenteTitulo);
		txtTitulo3.setTypeface(fuenteTitulo);
		txtTitulo4.setTypeface(fuenteTitulo);
		txtTitulo5.setTypeface(fuenteTitulo);
		txtTitulo6.setTypeface(fuenteTitulo);
		txtTitulo7.setTypeface(fuenteNormal);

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

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		mPlayer = youTubePlayer;

		// Configuramos los flags de control de pantalla completa del reproductor
		mPlayer.setFullscreenControlFlags(1);
		mPlayer.addFullscreenControlFlag(4);
		mPlayer.addFullscreenControlFlag(2);

		if(!wasRestored){
			LinearLayout frame = (LinearLayout) findViewById(R.id.layoutVideo);
			//Ponemos el reproductor en el campo correspondiente
			if(video != "" && video != "null" ){
				frame.setVisibility(View.VISIBLE);
				mPlayer.cueVideo(video);
			}

		}
		else
			mPlayer.play();

	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		mPlayer = null;

	}
}
