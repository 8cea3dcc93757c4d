/*
 * Shows a 3D model from the intent's "ruta" over the live camera, lets the user place it, resize
 * it and toggle its sound. onCreate wires the buttons, prepares the music and voice players and
 * starts loading the model asynchronously. Each onResume runs arrancarAr, which gets camera
 * permission, ARCore and a session in that order and then resumes the scene. Every frame alCuadro
 * updates the instruction text and remembers the plane under the screen centre. A tap uses that
 * plane, or the front button uses a pose one metre ahead, and colocar swaps in a single anchor and
 * node and reapplies the current scale.
 */
package com.welnorex.learning.ar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.welnorex.learning.R;

import java.io.IOException;

/**
 * El visor de realidad aumentada: pone el modelo de ArVisorPlugin sobre una
 * superficie (o un metro al frente), lo agranda y lo achica, y suena la
 * música y la voz si el sonido está encendido.
 */
public class ArVisorActivity extends AppCompatActivity {

  /**
   * Request code passed to requestPermissions; onRequestPermissionsResult retries arrancarAr only
   * for this code.
   */
  private static final int PEDIDO_CAMARA = 1;
  /** Cuánto crece o encoge el modelo con cada toque de más o menos. */
  private static final float PASO_ESCALA = 1.25f;

  private ArSceneView escena;
  private TextView instruccion;
  private TextView cargando;
  private Button sonido;

  /**
   * Zero when the "escalaReal" extra is absent, which hides the real-size button.
   */
  private float escalaReal;
  /**
   * Kept across placements: colocar reapplies it, so a model moved after resizing keeps its size.
   */
  private float escala = 1f;
  /**
   * Makes the camera permission be asked once; a later arrancarAr without the permission shows
   * ar_sin_permiso instead of asking again.
   */
  private boolean permisoPedido = false;
  /**
   * Passed negated to requestInstall, so only the first call may prompt the user to install
   * ARCore.
   */
  private boolean instalacionPedida = false;

  private ModelRenderable modelo;
  /** El plano bajo el punto del centro en el último cuadro, o null. */
  private HitResult planoBajoElPunto;
  /**
   * At most one anchor at a time; colocar removes and detaches the previous one before making the
   * next.
   */
  private AnchorNode ancla;
  /**
   * Non-null once a model has been placed; alCuadro then stops searching for planes and shows
   * ar_listo.
   */
  Node nodo;

  /**
   * Read from the "sonido" extra and flipped by the sound button; onResume uses it to decide
   * whether to restart the players.
   */
  private boolean sonidoEncendido;
  MediaPlayer musica;
  MediaPlayer voz;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ar_visor);
    escena = findViewById(R.id.arEscena);
    instruccion = findViewById(R.id.arInstruccion);
    cargando = findViewById(R.id.arCargando);
    sonido = findViewById(R.id.arSonido);

    ((TextView) findViewById(R.id.arTitulo)).setText(getIntent().getStringExtra("nombre"));
    findViewById(R.id.arCerrar).setOnClickListener(v -> finish());

    escalaReal = getIntent().getFloatExtra("escalaReal", 0f);
    // Sin escala real conocida no hay botón de tamaño real.
    final View real = findViewById(R.id.arReal);
    real.setVisibility(escalaReal > 0 ? View.VISIBLE : View.GONE);
    real.setOnClickListener(v -> escalar(escalaReal));
    // From scale 1, one tap on plus gives 1.25, and two taps on minus then give 0.8.
    findViewById(R.id.arMas).setOnClickListener(v -> escalar(escala * PASO_ESCALA));
    findViewById(R.id.arMenos).setOnClickListener(v -> escalar(escala / PASO_ESCALA));
    findViewById(R.id.arAlFrente).setOnClickListener(v -> colocarAlFrente());
    // Does nothing unless the latest frame found a plane under the centre point.
    escena.setOnClickListener(v -> colocarEnElPlano());
    // Runs once per rendered frame.
    escena.getScene().addOnUpdateListener(this::alCuadro);

    sonidoEncendido = getIntent().getBooleanExtra("sonido", false);
    // The music loops; each player is null when its extra is missing or the file cannot be
    // prepared, and sonar skips nulls.
    musica = preparar(getIntent().getStringExtra("musica"), true);
    voz = preparar(getIntent().getStringExtra("voz"), false);
    if (voz != null) {
      // La voz suena una sola vez.
      voz.setOnCompletionListener(terminada -> {
        // The player is released and the field cleared, so sonar and onDestroy no longer touch a
        // released player and later resumes play only the music.
        terminada.release();
        voz = null;
      });
    }
    // Sets the icon for the initial state before any tap.
    mostrarSonido();
    sonido.setOnClickListener(v -> {
      sonidoEncendido = !sonidoEncendido;
      mostrarSonido();
      // Turning sound on calls start, which resumes a paused player from where it stopped.
      sonar(sonidoEncendido);
    });

    // arCargando dice ar_cargando mientras el modelo carga.
    ModelRenderable.builder()
        .setSource(this, Uri.parse(getIntent().getStringExtra("ruta")))
        .build()
        .thenAccept(cargado -> {
          // Until this runs, alCuadro and colocarAlFrente return early, so nothing can be placed.
          modelo = cargado;
          cargando.setVisibility(View.GONE);
        })
        .exceptionally(error -> {
          // On failure the loading label stays visible with the error text, and modelo stays null,
          // so placement stays disabled.
          cargando.setText(R.string.ar_error_modelo);
          instruccion.setVisibility(View.GONE);
          findViewById(R.id.arPie).setVisibility(View.GONE);
          return null;
        });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Creates the session only on the first successful pass; later resumes only resume the scene.
    arrancarAr();
    // Only the music can restart here once the voice has finished, because the voice field is then
    // null.
    sonar(sonidoEncendido);
  }

  @Override
  protected void onPause() {
    super.onPause();
    escena.pause();
    // Pauses any playing player; the players are kept so a later resume continues them.
    sonar(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both players are released here and set to null.
    escena.destroy();
    if (musica != null) {
      musica.release();
      musica = null;
    }
    if (voz != null) {
      voz.release();
      voz = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int pedido, @NonNull String[] permisos,
                                         @NonNull int[] resultados) {
    super.onRequestPermissionsResult(pedido, permisos, resultados);
    if (pedido == PEDIDO_CAMARA) {
      // By now permisoPedido is true, so a denied answer ends in the ar_sin_permiso message rather
      // than a new request.
      arrancarAr();
    }
  }

  /** Permiso de cámara, ARCore instalado y la sesión en marcha, en ese orden. */
  private void arrancarAr() {
    // An existing session skips straight to resuming the scene.
    if (escena.getSession() == null) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED) {
        if (permisoPedido) {
          instruccion.setText(R.string.ar_sin_permiso);
        } else {
          permisoPedido = true;
          ActivityCompat.requestPermissions(
              this, new String[] {Manifest.permission.CAMERA}, PEDIDO_CAMARA);
        }
        // No permission means no session yet; the permission callback or the next resume tries
        // again.
        return;
      }
      try {
        // La primera vez puede pedir la instalación; al volver, la pregunta ya no se repite.
        if (ArCoreApk.getInstance().requestInstall(this, !instalacionPedida)
            == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
          // The install flow pauses this activity; the next onResume calls requestInstall again
          // with false, so the prompt is not repeated.
          instalacionPedida = true;
          return;
        }
        // Creating the session can throw the UnavailableException subclasses caught below.
        final Session sesion = new Session(this);
        final Config config = new Config(sesion);
        // With LATEST_CAMERA_IMAGE, an update returns the latest camera image without waiting for
        // a new one.
        config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
        sesion.configure(config);
        escena.setupSession(sesion);
      } catch (UnavailableUserDeclinedInstallationException e) {
        instruccion.setText(R.string.ar_instalacion_negada);
        return;
      } catch (UnavailableException e) {
        instruccion.setText(R.string.ar_no_soportado);
        return;
      }
    }
    try {
      // Runs on every resume once a session exists; a camera held elsewhere ends in the camera
      // failure message.
      escena.resume();
    } catch (CameraNotAvailableException e) {
      instruccion.setText(R.string.ar_falla_camara);
    }
  }

  /** Cada cuadro: la instrucción que toca según lo que ve la cámara. */
  private void alCuadro(FrameTime tiempo) {
    // Null until a session has produced a frame.
    final Frame cuadro = escena.getArFrame();
    if (cuadro == null || modelo == null) {
      return;
    }
    final Camera camara = cuadro.getCamera();
    // Cleared every frame, so a tap only uses a plane seen in the most recent frame.
    planoBajoElPunto = null;
    // While not tracking, textoDeFalla picks the message from the failure reason.
    if (camara.getTrackingState() != TrackingState.TRACKING) {
      instruccion.setText(textoDeFalla(camara));
      return;
    }
    // Returning here leaves planoBajoElPunto null, so tapping the scene after placement does
    // nothing; only the front button moves the model.
    if (nodo != null) {
      instruccion.setText(R.string.ar_listo);
      return;
    }
    // Hit test at the centre of the view; the first result whose trackable is a Plane is kept.
    for (final HitResult golpe : cuadro.hitTest(escena.getWidth() / 2f, escena.getHeight() / 2f)) {
      if (golpe.getTrackable() instanceof Plane) {
        planoBajoElPunto = golpe;
        break;
      }
    }
    instruccion.setText(planoBajoElPunto == null ? R.string.ar_buscando : R.string.ar_plano);
  }

  private static int textoDeFalla(Camera camara) {
    switch (camara.getTrackingFailureReason()) {
      case INSUFFICIENT_LIGHT:
        return R.string.ar_falla_luz;
      case EXCESSIVE_MOTION:
        return R.string.ar_falla_movimiento;
      case INSUFFICIENT_FEATURES:
        return R.string.ar_falla_detalles;
      case CAMERA_UNAVAILABLE:
        return R.string.ar_falla_camara;
      case BAD_STATE:
        return R.string.ar_falla_estado;
      // NONE while not tracking means ARCore is still starting, so the waiting text is shown.
      case NONE:
      default:
        return R.string.ar_espera;
    }
  }

  /** El toque pone el modelo en el plano que está bajo el punto. */
  private void colocarEnElPlano() {
    if (planoBajoElPunto != null) {
      // The anchor follows the plane that was hit, so the model stays on that surface.
      colocar(planoBajoElPunto.createAnchor());
    }
  }

  /** Un metro delante de la cámara, sin necesidad de plano. */
  private void colocarAlFrente() {
    final Frame cuadro = escena.getArFrame();
    if (cuadro == null || modelo == null
        || cuadro.getCamera().getTrackingState() != TrackingState.TRACKING) {
      return;
    }
    // The camera looks down its own negative Z axis, so a translation of -1 on Z in camera space
    // is one metre straight ahead.
    final Pose delante = cuadro.getCamera().getPose().compose(Pose.makeTranslation(0f, 0f, -1f));
    colocar(escena.getSession().createAnchor(delante));
  }

  private void colocar(Anchor nueva) {
    if (ancla != null) {
      // The old node leaves the scene, and detaching its anchor stops ARCore from tracking it.
      escena.getScene().removeChild(ancla);
      ancla.getAnchor().detach();
    }
    ancla = new AnchorNode(nueva);
    escena.getScene().addChild(ancla);
    // A new node per placement, given the loaded model and then the current scale.
    nodo = new Node();
    nodo.setParent(ancla);
    nodo.setRenderable(modelo);
    escalar(escala);
  }

  /** Cambia el tamaño del modelo ya colocado. */
  private void escalar(float nueva) {
    // Before any placement the scale buttons do nothing and escala stays unchanged.
    if (nodo == null) {
      return;
    }
    escala = nueva;
    // The same factor on all three axes keeps the model's proportions.
    nodo.setLocalScale(new Vector3(escala, escala, escala));
  }

  private void mostrarSonido() {
    // Only the start drawable changes; top, end and bottom are cleared.
    sonido.setCompoundDrawablesRelativeWithIntrinsicBounds(
        sonidoEncendido ? R.drawable.ar_ic_sonido : R.drawable.ar_ic_sin_sonido, 0, 0, 0);
  }

  /** Un archivo que falta o no suena deja ese sonido en silencio. */
  private MediaPlayer preparar(String ruta, boolean enBucle) {
    // Null path means that sound is simply absent.
    if (ruta == null) {
      return null;
    }
    final MediaPlayer reproductor = new MediaPlayer();
    // The asset may sit inside the APK, so the offset and length select its bytes;
    // try-with-resources closes the descriptor once the data source is set.
    try (AssetFileDescriptor archivo = getAssets().openFd(ruta)) {
      reproductor.setDataSource(
          archivo.getFileDescriptor(), archivo.getStartOffset(), archivo.getLength());
      reproductor.setLooping(enBucle);
      // Synchronous prepare, so the player is ready when onResume may start it.
      reproductor.prepare();
      return reproductor;
    } catch (IOException | RuntimeException e) {
      reproductor.release();
      return null;
    }
  }

  private void sonar(boolean encendido) {
    // The array is built from the current fields on every call, so a voice that has finished and
    // been cleared is skipped.
    for (final MediaPlayer reproductor : new MediaPlayer[] {musica, voz}) {
      if (reproductor == null) {
        continue;
      }
      if (encendido) {
        reproductor.start();
      } else if (reproductor.isPlaying()) {
        reproductor.pause();
      }
    }
  }
}
