package com.dravotor.mls;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import java.io.File;

import ketai.ui.KetaiGesture;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {
	private static WarpMesh graph;
	private static PImage sharedImage;

	// corner points of the image, fed to the mesh
	public static float[][] anchorPoints;

	/**
	 * 1 while a background task runs, -1 otherwise.
	 */
	private static int taskState = -1;
	private static String extension;

	// -1 until image data is loaded, then 1
	private static int dataReady = -1;

	public static int moveNodeOrigin = -1;
	private static int busy;

	private KetaiVibrate vib;
	private float wideOffset;
	private float wideScale;
	private PShape innerCircle;
	private PImage circleIcon2;
	private int octagonSize;
	private float sliderX;
	private float iconSize2;
	private PImage iconImage;
	private int[] themeColors;
	private int ipxp;
	private PGraphics buffer;
	private float pTransX;
	private float pTransY;
	private float potPow;
	private float scale;
	private float handleMode;
	private int unit;
	private int iconSize;
	private float tabBarSize;
	private PVector screenSize;
	private Uri imageUri;
	private float topNavHeight;
	private int cacheType;
	private int orientation;
	private KetaiGesture gesture;
	private int selectedIndex = -1;
	private boolean dotsMode = false;
	private boolean animate = false;
	private int direction = 1;
	private int alpha = 255;
	private int colorSet = 4;
	private long maxSize = 3072000L;
	private int dialogType = 1;
	private int dialogPortraitMax = 0;
	private int pinchState = 0;
	private float displayScale = 1.0f;
	private int buttonPressed = 0;
	private int moveTick = 0;
	private float motionStartMeshX = 0.0f;
	private int newDraw = -1;
	private int editAnchors = -1;
	private int selectedEdge = -1;
	private int gridMode = -1;
	private int showStatusBar = -1;
	private int imgCount = 0;
	private int runCount = 0;
	private int potEffect = -1;
	private int dialogStep = 1;
	private int menuState = -1;
	private int hts = 2;
	private int[] colors = { 0xFF2F2F2F, 0xFF1B1B1B, 0xFF1B1B1B, 0xFF998BB5, 0xFFF3CF83 };
	private int[] colorPalette = { 0xFFCE93D8, 0xFF448AFF, 0xFF81D4FA, 0xFF009688, 0xFFFFEB3B, 0xFFFF3D00 };

	/**
	 * These tasks are static nested classes, so they can reach only static state. That is why
	 * taskState, busy and the layout methods are static.
	 */
	static class ComputeTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			taskState = 1;
		}

		@Override
		protected String doInBackground(Void... voids) {
			computeNodeLayout();
			return "done";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("done")) {
				taskState = -1;
			}
		}
	}

	static class BackgroundTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {
			taskState = 1;
		}

		@Override
		protected String doInBackground(Void... voids) {
			computeEdgeLayout();
			return "done";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("done")) {
				taskState = -1;

			}
		}
	}

	static class BackgroundTask2 extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			taskState = 1;
			busy = 1;
		}

		@Override
		protected String doInBackground(Void... voids) {
			computeForces();
			return "done";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("done")) {
				taskState = -1;
				busy = 0;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 1 is the gallery pick, and -1 is Activity.RESULT_OK, so a cancelled pick or
		// an empty intent leaves the current image and mesh untouched.
		if (requestCode == 1 && resultCode == -1 && data != null) {
			try {
				imageUri = data.getData();
				int rotation = readRotation(imageUri);
				Bitmap imageBitmap = loadScaledBitmap(imageUri, rotation);
				String currType = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContext().getContentResolver().getType(imageUri));
				if (currType == null) {
					extension = "png";
				} else {
					extension = currType;
				}
				// JPEG has no alpha, so it gets an RGB image and cacheType 0. Any other type gets
				// ARGB and cacheType 1. setup() reads cacheType to choose between the a.jpg and
				// a.png cache files.
				if (extension.equals("jpg")) {
					sharedImage = createImage(imageBitmap.getWidth(), imageBitmap.getHeight(), RGB);
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cacheType", 0).apply();
				} else {
					sharedImage = createImage(imageBitmap.getWidth(), imageBitmap.getHeight(), ARGB);
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cacheType", 1).apply();
				}
				sharedImage.loadPixels();
				imageBitmap.getPixels(sharedImage.pixels, 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
				sharedImage.updatePixels();
				graph = new WarpMesh();
				float sX = width - iconSize2;
				float sY = height - unit - iconSize - iconSize2;

				// Make scale to fit image to screen and save it
				float mes;
				float mEs;
				// Compare the aspect (height/width) of the free area with that of the image. For
				// example, with sX 1000 and sY 1500, mes is 1.5. An image of 2000x1000 has mEs
				// 0.5, so its width limits the fit and scale is 1000/2000 = 0.5.
				mes = sY / sX;
				mEs = sharedImage.height / (float) (sharedImage.width);
				if (mes >= mEs) {
					// image is shorter
					scale = sX / (float) (sharedImage.width);
					displayScale = scale;
				} else {
					// image is taller
					scale = sY / (float) (sharedImage.height);
					displayScale = scale;
				}

				// Center image in screen and save it
				pTransX = width / 2;
				// Centres the image in the band between the top bar (unit) and the bottom bar
				// (iconSize). The division is in ints, so odd sizes round down.
				pTransY = ((height - unit - iconSize) / 2) + unit;
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", pTransX).apply();
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", pTransY).apply();

				ipxp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
				// Maps the cell count from 3..3600 onto the slider track. With unit 100 and width
				// 1080, the track runs from 112 to 968, so 750 cells gives about 290.
				sliderX = round(map((float) ipxp, 3, 3600, unit + unit / 8, width - unit - unit / 8));
				initSampleGrid(ipxp);
				potEffect = -1;
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", potEffect).apply();
				gridMode = -1;
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", gridMode).apply();
				potPow = 1.0f;
				handleMode = 2.0f;
				graph.setWeightPower(potPow);
				graph.setRadius(handleMode);
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider1Val", potPow).apply();
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider2Val", handleMode).apply();

				// Four corners centred on the origin, in order top-left, top-right, bottom-right,
				// bottom-left. Each row holds 10 values, ending with -1. The halves use integer
				// division, so an odd width or height loses half a pixel.
				anchorPoints = new float[][] { { -sharedImage.width / 2, -sharedImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f }, { sharedImage.width / 2, -sharedImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f },{ sharedImage.width / 2, sharedImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f }, { -sharedImage.width / 2, sharedImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f } };

				for (int i = 0; i < anchorPoints.length; i++) {
					graph.addPoint(new PVector(anchorPoints[i][0], anchorPoints[i][1]));
				}

				dataReady = 1;
				dialogStep = 0;
				editAnchors = -1;
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", editAnchors).apply();

				direction = 1;
				alpha = 255;

				selectedEdge = 3;
				innerCircle.getChild(1).setFill(color(60));
				motionStartMeshX = 0;

				// Only the first three launches set newDraw.
				if (runCount <= 3) {
					newDraw = 1;
				}
				// Both tasks write the shared static taskState. Each sets it to 1 when it starts
				// and back to -1 when it posts "done".
				new BackgroundTask().execute();
				new BackgroundTask2().execute();
				System.gc();

			} catch (java.lang.NullPointerException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getActivity(), "Error loading image.\nTry again.", Toast.LENGTH_LONG);
						LinearLayout toastLayout = (LinearLayout) toast.getView();
						if (toastLayout.getChildCount() > 0) {
							TextView toastTV = (TextView) toastLayout.getChildAt(0);
							toastTV.setGravity(Gravity.CENTER);
						}
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				openGallery();
			}
		}
	}

	/**
	 * The back button is ignored.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		gesture = new KetaiGesture(this);
		vib = new KetaiVibrate(this);

		showStatusBar = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("showStatusBar", 0);

		// A stored 0 (the default on a fresh install) marks the first launch. Default settings are
		// written once, and showStatusBar is stored as -1 so this branch never runs again.
		if (showStatusBar == 0) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showStatusBar", -1).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("moveNodeOrigin", moveNodeOrigin).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("hts", hts).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("colorSet", 4).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", -1).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("saveCount", 0).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("runCount", 1).apply();
			showStatusBar = -1;

		} else {
			moveNodeOrigin = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("moveNodeOrigin", -1);
			hts = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("hts", 2);
			colorSet = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("colorSet", 4);
			gridMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("showGrid", -1);

			imgCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("saveCount", 1);

			runCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("runCount", 1);
			// runCount goes up by one on every launch after the first and is saved at once.
			runCount++;
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("runCount", runCount).apply();

		}

		cacheType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cacheType", -1);
		requestStoragePermission();


		TypedArray actionBarSizeTypedArray = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		topNavHeight = (int) actionBarSizeTypedArray.getDimension(0, 0);
		actionBarSizeTypedArray.recycle();

		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		// Pixels divided by dots per inch gives the physical size in inches. A diagonal of 6.5
		// inches or more picks the larger dialog layout.
		float x = dm.heightPixels / dm.ydpi;
		float y = dm.widthPixels / dm.xdpi;
		double diagonal = Math.sqrt(y * y + x * x);
		if (diagonal >= 6.5) {
			dialogType = 2;
			dialogPortraitMax = 1;
		} else {
			dialogType = 1;
			dialogPortraitMax = 0;
		}
		loadSharedImage(getActivity().getIntent());
	}

	@Keep
	public void onLongPress(float x, float y) {
		if (dialogStep == 0 && menuState == 0) {
			// Long-press buttons are unit-wide columns counted from the right edge. The second
			// column from the right sets 2 and the third sets 1.
			if (mouseX > width - unit * 2 && mouseX < width - unit * 1) {
				buttonPressed = 2;
				vib.vibrate(75);
			}
			if (mouseX > width - unit * 3 && mouseX < width - unit * 2) {
				buttonPressed = 1;
				vib.vibrate(75);
			}
			if (mouseX < unit && mouseY < unit) {
				loadData();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		loadSharedImage(intent);
	}

	@Override
	public void onPause() {}

	@Keep
	public void onPinch(float focalX, float focalY, float pinch) {
			// At the start of a pinch, the focal point is stored in image coordinates, that is,
			// its offset from the image centre divided by the current scale.
			if (pinchState == 1 && sharedImage != null) {
				float picW = focalX - pTransX;
				float picH = focalY - pTransY;
				wideOffset = picW / scale;
				wideScale = picH / scale;
				pinchState = 2;
			}

			// spread
			if (pinchState == 2) {
				// A pinch value of 40 grows the scale by 10%. The clamp keeps the zoom between the
				// fit-to-screen scale and 12 times that.
				float newSize = (scale + (pinch / 400) * scale);

				scale = constrain(newSize, displayScale, displayScale * 12);
				// Re-deriving the translation from the stored image coordinates keeps the point
				// under the fingers fixed while zooming.
				pTransX = (focalX) - (wideOffset * scale);
				pTransY = (focalY) - (wideScale * scale);
			}
	}

	@Override
	public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
		switch (req) {
			case 1:
				// If the storage permission is refused, the sketch exits. An empty results array,
				// as from a cancelled request, is ignored.
				if (results.length > 0 && results[0] != PackageManager.PERMISSION_GRANTED) {
					exit();
				}
		}
	}

	@Override
	public void onResume() {}

	@Keep
	public void onRotate(float x, float y, float angle) {
		// The rotation angles add up into motionStartMeshX without any bound.
		motionStartMeshX = motionStartMeshX + angle;
	}

	@Override
	public void settings() {
		// The sketch uses the full display and the P3D renderer, which the hint() calls and the
		// P3D buffer depend on.
		size(displayWidth, displayHeight, P3D);
		noSmooth();
	}

	@Override
	public void setup() {
		frameRate(60);
		hint(8);
		hint(4);
		ortho();
		background(0);
		// All UI sizes derive from unit, which is the action bar height read in onCreate, so
		// onCreate must run first.
		unit = round((float) topNavHeight);
		textSize(round((float) (unit / 4)));
		textAlign(3, 3);
		iconSize = round((float) (unit * 2));

		iconSize2 = unit;
		tabBarSize = unit * 6;
		// On screens narrower than six units, the tab bar is clamped to the screen width.
		if (width < tabBarSize) {
			tabBarSize = width;
		}
		noStroke();
		imageMode(CENTER);
		buffer = createGraphics(round((float) (unit * 2)), round((float) (unit * 2)), P3D);
		buffer.hint(8);
		buffer.hint(4);

		// themeColors refers to the same array as colors, so writing index 4 also changes
		// colors[4].
		themeColors = colors;
		themeColors[4] = colorPalette[colorSet];
		dialogStep = 1;
		buildIcons();
		// Size of the octagon inscribed in the icon circle. With a 512-pixel icon, r is 245 and
		// the result is 346; it is rounded down to the multiple of 6 (342), and never below 6.
		int octR = round((float) (sqrt(pow((float) (circleIcon2.width * 245 / 512), 2) / 2) * 2));
		int newWidth = octR - (octR % 6);
		octagonSize = constrain(newWidth, 6, octR);

		buildBackground();
		drawInnerCircle();
		buildTabBar();
		buildDialogScreen();
		buildMenuPanel();
		screenSize = new PVector((float) width, (float) height);

		orientation = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("isPortrait", -1);
		// Orientation is stored only the first time, so later launches can tell when it has
		// changed.
		if (orientation == -1) {
			if (screenSize.x <= screenSize.y) {
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", 1).apply();
			} else {
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", 0).apply();
			}
		}
		if (sharedImage != null) {

			float sX = width - iconSize2;
			float sY = height - unit - iconSize - iconSize2;

			// Make scale to fit image to screen and save it
			float mes;
			float mEs;
			mes = sY / sX;
			mEs = sharedImage.height / (float) (sharedImage.width);
			if (mes >= mEs) {
				// image is shorter
				scale = sX / (float) (sharedImage.width);
				displayScale = scale;
			} else {
				// image is taller
				scale = sY / (float) (sharedImage.height);
				displayScale = scale;
			}

			// Center image in screen and save it
			pTransX = width / 2;
			pTransY = ((height - unit - iconSize) / 2) + unit;
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", pTransX).apply();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", pTransY).apply();

			ipxp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
			sliderX = round(map((float) ipxp, 3, 3600, unit + unit / 8, width - unit - unit / 8));
			initSampleGrid(ipxp);
			potEffect = -1;
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", potEffect).apply();
			gridMode = -1;
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", gridMode).apply();

			dataReady = 1;
			dialogStep = 0;
			editAnchors = -1;
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", editAnchors).apply();
			direction = 1;
			alpha = 255;

			selectedEdge = 3;
			innerCircle.getChild(1).setFill(color(60));
			motionStartMeshX = 0;

			if (runCount <= 3) {
				newDraw = 1;
			}

		} else {

			String srP0;
			String srP1;
			// A cached session resumes only when the image and both r0.txt and r1.txt exist;
			// otherwise sharedImage stays null.
			if (cacheType == 0) {
				srP0 = "Pictures/Mesh Studio/.cache/a.jpg";
				srP1 = "Pictures/Mesh Studio/.cache/r0.txt";
				File f1 = new File(findExternalStorageDir(), srP0);
				File f2 = new File(findExternalStorageDir(), srP1);
				File f3 = new File(findExternalStorageDir(), "Pictures/Mesh Studio/.cache/r1.txt");
				if (f1.exists() && f2.exists() && f3.exists()) {
					text("Resuming...", width / 2, height / 2);
					f1 = new File(findExternalStorageDir(), "Pictures/Mesh Studio/.cache");
					sharedImage = loadImage(f1 + "/a.jpg");

				}

			} else if (cacheType == 1) {
				srP0 = "Pictures/Mesh Studio/.cache/a.png";
				srP1 = "Pictures/Mesh Studio/.cache/r0.txt";
				File f1 = new File(findExternalStorageDir(), srP0);
				File f2 = new File(findExternalStorageDir(), srP1);
				File f3 = new File(findExternalStorageDir(), "Pictures/Mesh Studio/.cache/r1.txt");
				if (f1.exists() && f2.exists() && f3.exists()) {
					text("Resuming...", width / 2, height / 2);
					f1 = new File(findExternalStorageDir(), "Pictures/Mesh Studio/.cache");
					sharedImage = loadImage(f1 + "/a.png");
				}
			}

			if (sharedImage != null) {
				graph = new WarpMesh();

				float sX = width - iconSize2;
				float sY = height - unit - iconSize - iconSize2;

				// Make scale to fit image to screen and save it
				float mes;
				float mEs;
				mes = sY / sX;
				mEs = sharedImage.height / (float) (sharedImage.width);
				if (mes >= mEs) {
					// The saved zoom is restored, but displayScale is always recomputed, so the
					// pinch lower bound follows the current screen size.
					scale = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("imgSize", sX / (float) (sharedImage.width));
					displayScale = sX / (float) (sharedImage.width);
				} else {
					scale = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("imgSize", sY / (float) (sharedImage.height));
					displayScale = sY / (float) (sharedImage.height);
				}


				// If the orientation differs from the stored one, the saved zoom and pan no longer
				// fit. They are reset to fit-and-centre and saved before being read back below.
				if (orientation == 1 && width > height) {
					orientation = 0;
					scale = displayScale;
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", orientation).apply();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", width / 2).apply();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", ((height - unit - iconSize) / 2) + unit).apply();
				}
				if (orientation == 0 && height > width) {
					orientation = 1;
					scale = displayScale;
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", orientation).apply();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", width / 2).apply();
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", ((height - unit - iconSize) / 2) + unit).apply();
				}

				pTransX = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("transX", width / 2);
				pTransY = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("transY", ((height - unit - iconSize) / 2) + unit);
				ipxp = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
				sliderX = round(map((float) ipxp, 3, 3600, unit + unit / 8, width - unit - unit / 8));
				initSampleGrid(ipxp);
				potEffect = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("fishOrTwirl", 1);
				loadData();

				dataReady = 1;
				dialogStep = 0;
				editAnchors = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("editAnchors", -1);
				direction = 1;
				alpha = 255;

				// Selects the last mesh point, as loadData() left it.
				selectedEdge = graph.getPointCount() - 1;
				innerCircle.getChild(1).setFill(color(60));
				motionStartMeshX = 0;
				potPow = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("slider1Val", 1);
				handleMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("slider2Val", 2);
				graph.setWeightPower(potPow);
				graph.setRadius(handleMode);
				newDraw = -1;

				// Returning here skips the gallery prompt after a successful resume.
				return;
			}
			// On the first launch the gallery is not opened automatically.
			if (runCount > 1) {
				openGallery();
			}
		}
	}


	@Override
	public boolean surfaceTouchEvent(MotionEvent event) {
		if (event.getPointerCount()==1) {
			int pointerId = event.getPointerId(0);
			// This is true when pointer id is 1. If only the second finger of a running pinch
			// remains down, the pinch is ended as a release.
			if ((pointerId + 2) == 3 && pinchState == 2) {
			mouseReleased();
			}
		}
		// Processing gets the event first for mouseX/mouseY, then Ketai handles the gestures, and
		// its result is returned.
		super.surfaceTouchEvent(event);
		return gesture.surfaceTouchEvent(event);
	}


}
