package com.dravotor.mls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.core.content.FileProvider;
import java.io.File;

import ketai.ui.KetaiGesture;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {

    static class BackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.runBackgroundTask();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.backgroundTaskState = -1;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.backgroundTaskState = 1;
        }
    }

    private static MeshGraph graph;
    private static PImage sourceImage;
    private static int gridCols;
    private static int gridRows;
    private static float[][] gridVertices;
    public static float[][] anchorPoints;
    // 1 while the background task runs, -1 otherwise
    private static int backgroundTaskState = -1;
    private static String statusText;
    private static int selectedPoint = -1;
    private static int hoveredPoint = -1;
    private static int draggedPoint = -1;
    public static int moveNodeOrigin = -1;
    static float touchScale;
    private static int touchCount;
    private KetaiVibrate vibrator;
    private float offsetX;
    private PImage menuIcon;
    private float offsetY;
    private PImage undoIcon;
    private PImage redoIcon;
    private PImage resetIcon;
    private PImage settingsIcon;
    private PImage circleIcon;
    private PImage galleryIcon;
    private PImage openIcon;
    private PImage saveIcon;
    private PImage gridIcon;
    private PImage closeIcon;
    private PImage pinIcon;
    private PShape pointShape;
    private PImage unpinIcon;
    private PShape handleShape;
    private PImage lockIcon;
    private PShape outlineShape;
    private PImage unlockIcon;
    private PShape markerShape;
    private PImage shareIcon;
    private PShape anchorShape;
    private PImage colorIcon;
    private int touchMode;
    private PImage infoIcon;
    private float touchDistance;
    private PImage plusIcon;
    private PImage minusIcon;
    private PImage moveIcon;
    private PImage zoomIcon;
    private PImage handleIcon;
    private PImage markerIcon;
    private PImage logoImage;
    private float pinchStart;
    private PImage previewImage;
    private int[] pixelBuffer;
    private int activeTool;
    private PGraphics overlayGraphics;
    private float[][] bounds;
    private float dragStartX;
    private float dragStartY;
    private float panStartX;
    private float gridSpacing;
    private float panStartY;
    private int unitSize;
    private int margin;
    private float panelWidth;
    private PVector dragOffset;
    private Uri imageUri;
    private float nodeRadius;
    private int cursorX;
    private String savedPath;
    private int cursorY;
    private String savedFileName;
    private KetaiGesture gesture;
    private int selectedNode = -1;
    private boolean imageLoaded = false;
    private boolean layoutRestored = false;
    private int toolMode = 1;
    private int opacity = 255;
    private int colorIndex = 4;
    // Largest pixel area allowed for an exported image
    private long maxPixels = 3072000L;
    private int dialogMode = 1;
    private int menuState = 0;
    private int gridMode = 0;
    private float zoom = 1.0F;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private float panX = 0.0F;
    private float panY = 0.0F;
    private float velocityX = 0.0F;
    private float velocityY = 0.0F;
    private int activePointer = -1;
    private int secondPointer = -1;
    private int hoverButton = -1;
    private int scrollOffset = 0;
    private int pressedButton = -1;
    private int pickedRow = -1;
    private int pickedCol = -1;
    private int pickedAnchor = -1;
    private int editedAnchor = -1;
    private int colorPanelState = -1;
    private int showStatusBar = -1;
    private int saveCount = 0;
    private int launchCount = 0;
    private int tutorialStep = -1;
    private int pendingAction = -1;
    private int menuHover = -1;
    private int dialogStep = 1;
    private int panelState = -1;
    private int popupState = -1;
    private int symmetryMode = 1;
    private int dragDivisor = 2;
    private int gridDensity = 1;
    private int animationDuration = 250;
    private PVector panOffset = new PVector(0.0F, 0.0F);
    private float panelOffset = 0.0F;
    private int holdFrames = 0;
    private int exportMode = -1;
    private int imageRotation = 0;
    private int[] themeColors = {-13684945, -15000805, -15000805, -6714443, -798845};
    private int[] accentPalette = {-3238952, -12285185, -8268550, -16738680, -5317, -49920};
    private int[] secondaryPalette = {-7094315, -53065, -15746, -956928, -9119576, -16731304};

    /**
     * Renders the warped mesh off-screen and writes it as a PNG (exportMode 0, no background) or
     * JPG (other modes), then records the save count and asks the media scanner to index the file.
     * bounds[0] holds the top-left offset and bounds[1] the width and height of the output, and
     * both are rescaled in place here.
     */
    private void exportImage() {
        System.gc();
        float cellWidth = 1;
        float cellHeight = 1;
        int GL_MAX_TEXTURE_SIZE = 4096;

        // A side above 4096 px is scaled down so the longer side becomes exactly 4096, keeping the
        // aspect ratio. For example, bounds of 8192 x 2048 give a factor of 0.5 and an output of
        // 4096 x 1024.
        if (bounds[1][0] > GL_MAX_TEXTURE_SIZE || bounds[1][1] > GL_MAX_TEXTURE_SIZE) {
            if (bounds[1][0] > bounds[1][1]) {
                cellHeight = cellWidth = GL_MAX_TEXTURE_SIZE / bounds[1][0];
                bounds[0][0] *= cellWidth;
                bounds[0][1] *= cellHeight;
                bounds[1][0] *= cellWidth;
                bounds[1][1] *= cellHeight;
            } else {
                cellHeight = cellWidth = GL_MAX_TEXTURE_SIZE / bounds[1][1];
                bounds[0][0] *= cellWidth;
                bounds[0][1] *= cellHeight;
                bounds[1][0] *= cellWidth;
                bounds[1][1] *= cellHeight;
            }
        }
        // If the area is still above maxPixels, it is shrunk so that width times height equals
        // maxPixels at the same aspect ratio. For example, 4096 x 1024 is 4,194,304 px; the ratio
        // is 0.25, the new width is sqrt(3072000 / 0.25) ≈ 3505 and the new height ≈ 876.
        if (maxPixels < bounds[1][0] * bounds[1][1]) {
            float aspectRatio = bounds[1][1] / bounds[1][0];
            float newWidth = sqrt(maxPixels / aspectRatio);
            float newHeight = aspectRatio * newWidth;
            float fitScale = newHeight / bounds[1][1];
            bounds[0][0] *= fitScale;
            bounds[0][1] *= fitScale;
            bounds[1][0] *= fitScale;
            bounds[1][1] *= fitScale;
            // The factor is multiplied into cellHeight, so it stacks on any scaling from the
            // texture-size step above. cellHeight is the single scale applied to the mesh when it
            // is drawn.
            cellWidth = cellHeight *= fitScale;
        }
        // Width and height are rounded to whole pixels, so the image can differ from the float
        // bounds by up to half a pixel on each side.
        PGraphics gridaphics = createGraphics(round(bounds[1][0]), round(bounds[1][1]), P3D);
        gridaphics.hint(8);
        gridaphics.hint(4);
        gridaphics.hint(12);
        gridaphics.noSmooth();

        gridaphics.beginDraw();
        // Mode 0 leaves the background unfilled so areas the mesh does not cover stay transparent
        // in the PNG.
        if (exportMode != 0) {
            gridaphics.background(0);
        }
        gridaphics.noStroke();
        gridaphics.pushMatrix();
        // Translating by the negative offset puts the mesh's top-left corner at the image origin;
        // the scale is applied after it, in mesh units.
        gridaphics.translate(-bounds[0][0], -bounds[0][1]);
        gridaphics.scale(cellHeight);
        gridaphics.textureMode(IMAGE);
        // Each row of cells is drawn as one triangle strip that alternates between a vertex on
        // grid line j and the one below it on line j + 1. The vertices are stored row-major with
        // gridCols + 1 per row, so the vertex below index i is i + gridCols + 1. gridVertices must
        // hold (gridRows + 1) * (gridCols + 1) entries.
        for (int j = 0; j < gridRows; ++j) {
            gridaphics.beginShape(TRIANGLE_STRIP);
            // Mode 1 first draws the mesh as a plain white mask, which the rectangle search below
            // uses to find covered pixels.
            if (exportMode == 1) {
                gridaphics.fill(255);
                for (int k = 0; k <= gridCols; ++k) {
                    gridaphics.vertex(gridVertices[(gridCols + 1) * j + k][0], gridVertices[(gridCols + 1) * j + k][1]);
                    gridaphics.vertex(gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][0], gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][1]);
                }
            } else {
                gridaphics.texture(sourceImage);
                for (int k = 0; k <= gridCols; k++) {
                    // Texture coordinates are in image pixels because of textureMode(IMAGE), so
                    // grid column k maps to x = width * k / gridCols. This is integer division, so
                    // coordinates are floored; for example, width 1000 with 3 columns gives 0,
                    // 333, 666 and 1000.
                    gridaphics.vertex(gridVertices[(gridCols + 1) * j + k][0], gridVertices[(gridCols + 1) * j + k][1], sourceImage.width * k / gridCols, sourceImage.height * j / gridRows);
                    gridaphics.vertex(gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][0], gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][1], sourceImage.width * k / gridCols, sourceImage.height * (j + 1) / gridRows);
                }
            }
            gridaphics.endShape();
        }
        gridaphics.popMatrix();

        gridaphics.endDraw();

        // For mode 1 the output is cropped to the largest rectangle inside the white mask, and the
        // textured mesh is drawn again at that rectangle's size. The mask's offset is saved first
        // because bounds is overwritten by the rectangle result.
        if (exportMode == 1) {
            PVector tempPVector = new PVector(bounds[0][0], bounds[0][1]);

            RectangleFinder finder = new RectangleFinder();
            arrayCopy(finder.findLargestRectangle(gridaphics), bounds);
            // The mask buffer is released from the renderer cache before the second large buffer
            // is allocated.
            g.removeCache(gridaphics);
            System.gc();

            PGraphics gridaphicsalpha = createGraphics(round(bounds[1][0]), round(bounds[1][1]), P3D);
            gridaphicsalpha.hint(8);
            gridaphicsalpha.hint(4);
            gridaphicsalpha.hint(12);
            gridaphicsalpha.noSmooth();

            gridaphicsalpha.beginDraw();

            gridaphicsalpha.noStroke();
            gridaphicsalpha.pushMatrix();
            // The combined translation removes both the original mesh offset and the rectangle's
            // position within the mask. This only holds if the rectangle is in the mask's unscaled
            // pixel space, which is the same space as the export image.
            PVector transPVector = new PVector(-tempPVector.x - bounds[0][0], -tempPVector.y - bounds[0][1]);

            gridaphicsalpha.translate(transPVector.x, transPVector.y);
            gridaphicsalpha.scale(cellHeight);
            gridaphicsalpha.textureMode(IMAGE);
            for (int row = 0; row < gridRows; row++) {
                gridaphicsalpha.beginShape(TRIANGLE_STRIP);
                gridaphicsalpha.texture(sourceImage);
                for(int col = 0; col <= gridCols; col++) {
                    gridaphicsalpha.vertex(gridVertices[(gridCols + 1) * row + col][0], gridVertices[(gridCols + 1) * row + col][1], sourceImage.width * col / gridCols, sourceImage.height * row / gridRows);
                    gridaphicsalpha.vertex(gridVertices[(gridCols + 1) * row + col + (gridCols + 1)][0], gridVertices[(gridCols + 1) * row + col + (gridCols + 1)][1], sourceImage.width * col / gridCols, sourceImage.height * (row + 1) / gridRows);
                }
                gridaphicsalpha.endShape();
            }
            gridaphicsalpha.popMatrix();

            gridaphicsalpha.endDraw();
            gridaphics = gridaphicsalpha;
        }

        if (exportMode == 0) {
            // The file name is built from the local time with unpadded fields. Two exports within
            // the same second get the same name and the second overwrites the first.
            savedFileName = year() + "-" + month() + "-" + day() + "-" + hour() + "-" + minute() + "-" + second() + ".png";
        } else {
            savedFileName = year() + "-" + month() + "-" + day() + "-" + hour() + "-" + minute() + "-" + second() + ".jpg";
        }

        File file = new File(findExternalStorageDir(), "Pictures/Warp Labs");
        if (!file.exists()) {
            file.mkdirs();
        }
        savedPath = file + "/" + savedFileName;
        gridaphics.save(savedPath);
        saveCount++;

        // The save count is stored in the default shared preferences under "saveCount"; apply()
        // writes it asynchronously.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("saveCount", saveCount);
        editor.apply();

        // The scanner is given the same folder and name as savedPath so the gallery can list the
        // new file.
        MediaScanner mediaScanner = new MediaScanner(getContext(), new File(findExternalStorageDir(), "Pictures/Warp Labs/" + savedFileName));

        // Step 6 is the dialog state that follows a finished export. exportMode returns to -1 only
        // at the very end of this method.
        dialogStep = 6;

        g.removeCache(gridaphics);
        System.gc();
        exportMode = -1;
    }

    /**
     * Stores the graph and the anchors under Pictures/Warp Labs/.cache as "@"-separated text
     * lines. Each line in r0.txt holds rest x, rest y, current x and current y for one point. Each
     * line in r1.txt holds the ten values of one anchor, so every anchor row needs at least ten
     * entries.
     */
    private static void saveLayout() {
        int n = graph.getPointCount();
        String[] positions = new String[n];

        for (int i = 0; i < n; i++) {
            PVector vector1 = graph.getRestPosition(i);
            PVector vector2 = graph.getPosition(i);
            // Floats are joined with Java's default string form here but with str() for the
            // anchors. Any code that reads these files back must accept both forms.
            positions[i] = vector1.x + "@" + vector1.y + "@" + vector2.x + "@" + vector2.y;
        }

        String[] positions2 = new String[anchorPoints.length];
        for (int i = 0; i < anchorPoints.length; i++) {
            positions2[i] = str(anchorPoints[i][0]) + "@" + str(anchorPoints[i][1]) + "@"
                    + str(anchorPoints[i][2]) + "@" + str(anchorPoints[i][3]) + "@" + str(anchorPoints[i][4]) + "@" + str(anchorPoints[i][5]) + "@"
                    + str(anchorPoints[i][6]) + "@" + str(anchorPoints[i][7]) + "@" + str(anchorPoints[i][8]) + "@" + str(anchorPoints[i][9]);
        }

        File file = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache");
        if (!file.exists()) {
            file.mkdirs();
        }

        String cacheFile = file + "/r0.txt";
        File pointsFile = new File(cacheFile);
        saveStrings(pointsFile, positions);

        String cacheFile2 = file + "/r1.txt";
        File pointsFile2 = new File(cacheFile2);
        saveStrings(pointsFile2, positions2);
    }

    private void drawSettings() {
        fill(0, 180);
        rect(0, 0, width, height);

        // The corner radius is about 7/160 of a unit, rounded up and doubled. The division is
        // integer division, so unitSize 160 gives 2 * 7 = 14, while any unitSize below 23 gives 0.
        int rd = 2 * ceil(7 * unitSize / 160);

        float dsg_col_clr = 255;
        float dsg_col_gry = 120;
        float dsg_col_ela = 93;
        float dsg_col_drk = 220;
        float dsg_col_lt1 = 240;
        float dsg_col_lt2 = 160;

        float pnl_w = unitSize / 8;
        float dlg_w = panelWidth;

        // In dialogMode 1 the panel spans the full width; a square-cornered rect is drawn only
        // when the width exactly equals the screen width.
        if (dialogMode == 1) {
            dlg_w = width;
        }

        float dlg_h = unitSize * 6;

        fill(dsg_col_clr);

        if (dlg_w == width) {
            rect(0, 0, dlg_w, dlg_h);
        } else {
            rect(0, 0, dlg_w, dlg_h, 0, 0, rd, 0);
        }

        fill(dsg_col_lt1);
        rect(0, 0, dlg_w, unitSize);

        fill(dsg_col_clr);
        tint(dsg_col_gry);

        if (panelState == 0 && mouseX < dlg_w && mouseY < unitSize) {
            fill(accentPalette[colorIndex]);
            noTint();
        }

        ellipse(unitSize / 2, unitSize / 2, 2 * unitSize / 3, 2 * unitSize / 3);
        image(circleIcon, unitSize / 2, unitSize / 2);
        noTint();

        fill(240);

        // The highlight snaps to the row under the pointer. Rows are centred on whole multiples of
        // unitSize, so the floor is taken of mouseY shifted by half a unit. This only covers the
        // rows at 2 and 3 units.
        if (panelState == 0 && mouseX < dlg_w && mouseY > unitSize * 3 / 2 && mouseY < unitSize * 7 / 2) {
            fill(dsg_col_drk);
            rect(0, unitSize * PApplet.floor((mouseY + unitSize / 2) / unitSize) - unitSize / 2, dlg_w, unitSize);
        }

        textSize(round(unitSize / 4));
        fill(120);
        fill(dsg_col_ela);
        textAlign(CENTER, CENTER);
        text("Settings", dlg_w / 2, unitSize / 2);

        textSize(round(unitSize / 6));
        fill(dsg_col_lt2);
        float textWidth = textWidth("Editor");
        float textWidth2 = textWidth("Application");
        text("Editor", unitSize / 2, unitSize * 5 / 4);
        textAlign(LEFT, CENTER);
        text("Application", unitSize / 2 - textWidth / 2, unitSize * 19 / 4);

        fill(240);
        rect(unitSize, unitSize * 5 / 4 - 1, dlg_w - unitSize - (unitSize / 2 - textWidth / 2), 2);
        rect(unitSize - textWidth + textWidth2, unitSize * 19 / 4 - 1, dlg_w - 3.0f / 2 * (unitSize - textWidth) - textWidth2, 2);

        textSize(round(unitSize / 4));
        textAlign(LEFT, CENTER);
        fill(dsg_col_ela);
        text("Move Node Origin", pnl_w * 5, unitSize * 2);
        text("High Touchpad Sensitivity", pnl_w * 5, unitSize * 3);
        fill(dsg_col_drk);
        text("Show Status Bar", pnl_w * 5, unitSize * 11 / 2);
        text("Relative Origin Position", pnl_w * 5, unitSize * 4);

        textAlign(RIGHT, CENTER);
        fill(accentPalette[colorIndex]);
        tint(accentPalette[colorIndex]);
        image(closeIcon, dlg_w - unitSize / 2, unitSize * 4);
        tint(dsg_col_lt1);
        // Each toggle's icon is tinted with the accent colour when its option is on and light grey
        // when it is off. The Relative Origin Position row is always tinted with the accent
        // colour.
        if (dragDivisor == 2) {
            tint(accentPalette[colorIndex]);
        }
        image(closeIcon, dlg_w - unitSize / 2, unitSize * 3);
        tint(dsg_col_lt1);
        if (moveNodeOrigin == 1) {
            tint(accentPalette[colorIndex]);
        }
        image(closeIcon, dlg_w - unitSize / 2, unitSize * 2);
        tint(dsg_col_lt1);
        if (showStatusBar == 1) {
            tint(accentPalette[colorIndex]);
        }
        image(closeIcon, dlg_w - unitSize / 2, unitSize * 11 / 2);
        noTint();
    }

    private void shareImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/*");
        File file = new File(savedPath);
        // The file is shared through the content provider with this authority. It must match the
        // provider declared for the app, or getUriForFile throws.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.dravotor.mls.provider", file));
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    private void drawSavedDialog() {
        fill(0, 180);
        rect(0, 0, width, height);

        int rd = 2 * ceil(7 * unitSize / 160);

        float dsg_col_clr = 255;
        float dsg_col_gry = 120;
        float dsg_col_ela = 93;
        float dsg_col_drk = 220;
        float dsg_col_lt1 = 240;

        float dlg_w = panelWidth;

        if (dialogMode == 1)  {
            dlg_w = width;
        }

        float dlg_h = unitSize * 3;

        fill(dsg_col_clr);

        if (dlg_w == width) {
            rect(0, 0, dlg_w, dlg_h);
        } else {
            rect(0, 0, dlg_w, dlg_h, 0, 0, rd, 0);
        }

        fill(dsg_col_lt1);
        rect(0, 0, dlg_w, unitSize);

        fill(dsg_col_clr);
        tint(dsg_col_gry);

        if (panelState == 0 && mouseX < dlg_w && mouseY < unitSize) {
            fill(accentPalette[colorIndex]);
            noTint();
        }

        ellipse(unitSize / 2, unitSize / 2, 2 * unitSize / 3, 2 * unitSize / 3);
        image(circleIcon, unitSize / 2, unitSize / 2);
        noTint();

        fill(dsg_col_lt1);

        // Rows below the header are hovered in whole units. The last row gets a rounded
        // bottom-right corner so it matches the dialog's own corner.
        if (panelState == 0 && mouseX < dlg_w && mouseY > unitSize && mouseY < unitSize * 3) {
            fill(dsg_col_drk);
            if (mouseY < dlg_h - unitSize)
                rect(0, unitSize * PApplet.floor(mouseY / unitSize), dlg_w, unitSize);
            else {
                rect(0, unitSize * PApplet.floor(mouseY / unitSize), dlg_w, unitSize, 0, 0, rd, 0);
            }
        }

        textAlign(CENTER, CENTER);

        textSize(round(unitSize / 4));
        fill(dsg_col_ela);
        text("Image Saved", dlg_w / 2, unitSize / 2);

        textSize(round(unitSize / 8));
        fill(dsg_col_ela);
        text(savedPath, dlg_w / 2, unitSize * 4 / 5);

        textSize(round(unitSize / 4));
        textAlign(LEFT, CENTER);
        fill(dsg_col_ela);
        text("View in Gallery", unitSize, unitSize * 3 / 2);
        text("Share with...", unitSize, unitSize * 5 / 2);

        tint(dsg_col_gry);
        image(galleryIcon, unitSize / 2, unitSize * 3 / 2);
        image(shareIcon, unitSize / 2, unitSize * 5 / 2);
        noTint();
    }

    private void viewImage() {
        File file = new File(savedPath);
        Uri uri = Uri.fromFile(file);

        if (Build.VERSION.SDK_INT >= 24) {
            Uri u = FileProvider.getUriForFile(getActivity(), "com.dravotor.mls.provider", file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(u, "image/*");

            startActivity(intent);

        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        }
    }
}
