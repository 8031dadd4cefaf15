/*
 * Screen where the user searches by either a product reference or an engine code. onCreate
 * prefills the engine code from the default shared preferences key AA_CODIGO_MOTOR, wires the
 * search button and sets up the side drawer with its first menu item checked, passing item
 * handling to oGeneral.menu. A search stores exactly one criterion in preferences, clears the
 * other key and AA_SUPERFAMILIA, then opens productos for a reference or MainActivity for an
 * engine code. The progress bar is shown at the start of onCreate and hidden at its end, all on
 * the UI thread.
 */
package es.seltavo.repuestos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class referencia extends AppCompatActivity{
	// Defino objetos a utilizar
	general oGeneral;

	ProgressBar pbHeaderProgress;

	/**
	 * Click feedback that fades a view from full to half opacity; one instance is reused on every
	 * tap.
	 */
	final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.5F);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referencia);

		// Cargo zona progreso
		this.pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
		this.pbHeaderProgress.setVisibility(View.VISIBLE);

		//Cargo la clase general
		oGeneral = new general(getApplicationContext());

		// Voy a ver si ha dejado el código motor en las preferencias
		final EditText oTxtCodigoMotor = (EditText) findViewById(R.id.txtCodigoMotor);
		SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to an empty string when the key was never saved, and then the field keeps its
		// layout text.
		String strCodigoMotor = getPrefs.getString("AA_CODIGO_MOTOR", "");
		if (!strCodigoMotor.equals("")) {
			oTxtCodigoMotor.setText(strCodigoMotor);
		}

		// Montamos el buscar
		final Button imgBuscar = (Button) findViewById(R.id.imgBuscar);
		imgBuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					v.startAnimation(buttonClick);
					// Oculto el teclado
					((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(imgBuscar.getWindowToken(),0);
					// The fields are looked up on each click so their text is read at tap time.
					EditText oTxtReferencia = (EditText) findViewById(R.id.txtReferencia);
					EditText oTxtCodigoMotor = (EditText) findViewById(R.id.txtCodigoMotor);
					SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor e = getPrefs.edit();
					// When both fields are filled nothing is written, because the editor is only
					// committed in the single-field branches.
					if (!oTxtReferencia.getText().toString().equals("") && !oTxtCodigoMotor.getText().toString().equals("")) {
						// No puede ir con las dos cosas rellenas
						Toast.makeText(getApplicationContext(), "Debe indicar la referencia del producto o el código motor. NO LOS DOS", Toast.LENGTH_SHORT).show();
					} else {
						if (!oTxtReferencia.getText().toString().equals("")) {
							e.putString("AA_REFERENCIA", oTxtReferencia.getText().toString());
							// The engine code and superfamily are blanked so the reference is the
							// only criterion left stored.
							e.putString("AA_CODIGO_MOTOR", "");
							e.putString("AA_SUPERFAMILIA", "");
							// commit writes synchronously, so the values are stored before
							// productos is started.
							e.commit();

							Intent intent = new Intent(getApplicationContext(), productos.class);
							startActivity(intent);
						} else if (!oTxtCodigoMotor.getText().toString().equals("")) {
							e.putString("AA_REFERENCIA", "");
							// Mirror of the reference branch: only the engine code stays set.
							e.putString("AA_CODIGO_MOTOR", oTxtCodigoMotor.getText().toString());
							e.putString("AA_SUPERFAMILIA", "");
							e.commit();

							Intent intent = new Intent(getApplicationContext(), MainActivity.class);
							startActivity(intent);
						} else {
							// Both fields empty: only a message is shown and nothing is stored or
							// opened.
							Toast.makeText(getApplicationContext(), "Debe indicar la referencia del producto o el código motor", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					// Any exception in the handler is shown as a short toast prefixed with ERROR
					// instead of propagating.
					Toast.makeText(getApplicationContext(), "ERROR" + ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Cargo el menu
		NavigationView navview = findViewById(R.id.navview);
		View headerView = navview.getHeaderView(0);

		oGeneral.putName(headerView);

		final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		// Same view as navview; the final local lets the listener below capture it.
		final NavigationView navigationView = findViewById(R.id.navview);

		// Selecciono la opcion
		Menu menu = navview.getMenu();
		// Marks the first drawer entry as the current screen.
		MenuItem item = menu.getItem(0);
		item.setChecked(true);

		// Defino la imagen
		ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
		imageMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The drawer opens from the end edge, which is the right side in left-to-right
				// layouts.
				drawerLayout.openDrawer(Gravity.END);
			}
		});

		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						// Returning true from this listener makes NavigationView show the item as
						// selected, so the result of oGeneral.menu decides that.
						return oGeneral.menu(menuItem, drawerLayout);
					}
				});

		// Nothing above is asynchronous, so the bar is only visible while onCreate runs.
		this.pbHeaderProgress.setVisibility(View.GONE);
	}
}
