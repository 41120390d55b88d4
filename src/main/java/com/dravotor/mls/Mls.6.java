package com.dravotor.mls;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import java.io.File;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {

    private static WarpMesh graph;
    private static PImage sourceImage;
    private static int gridCols;
    private static int gridRows;
    private static float[][] gridVertices;
    public static float[][] anchorPoints;
    private static int meshMode = -1;
    private static int meshDirty = -1;
    private static int dataReady = -1;

    private KetaiVibrate vibrator;
    private PImage foregroundIcon;
    private PImage cropIcon;
    private PImage outputImage;
    private PImage gridIcon;
    private PImage closeIcon;
    private PShape anchorShape;
    private PImage gearIcon;
    private PImage circleIcon2;
    private PShape sliderShape;
    private PImage heartIcon;
    private int iconSize;
    private float pageIndex;
    private float margin;
    private PImage brushIcon;
    private int[] palette;
    private int cellCount;
    private PGraphics renderBuffer;
    private float[][] pointTable;
    private float offsetX;
    private float offsetY;
    private float sam;
    private float imageScale;
    private float baseScale;
    private int unitSize;
    private int footerHeight;
    private float gestureValue;
    private PVector touchPoint;
    private Uri imageUri;
    private float zoomLevel;
    private int x;
    private int y;
    private int selectedNode = -1;
    private boolean draggingRight = false;
    private boolean isDragging = false;
    private int direction = 1;
    private int alphaLevel = 255;
    private int colorIndex = 4;
    private long sizeLimit = 3072000L;
    private int viewMode = 1;
    private int iconColorIndex = 0;
    private float displayScale = 1.0f;
    private int changeState = 0;
    private float icon_x = 0.0f;
    private float icon_y = 0.0f;
    private float deltaScale = 0.0f;
    private int hli = -1;
    private int selectedIndex = -1;
    private int fishOrTwirl = -1;
    private int touchState = -1;
    private int animationStep = 0;

    // Runs lockingWork() while both the work and the lock flags are raised.
    static class LockingWorkTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.lockingWork();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.workState = -1;
                Mls.lockState = 0;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.workState = 1;
            Mls.lockState = 1;
        }
    }

    static class SecondaryWorkTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.secondaryWork();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.workState = -1;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.workState = 1;
        }
    }

    static class PrimaryWorkTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.primaryWork();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.workState = -1;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.workState = 1;
        }
    }

    private void drawSlider() {
        final int offset = unitSize / 8;
        if (selectedIndex == 1) {
            // Dragging the slider moves the knob by the horizontal finger delta, clamped to the
            // track ends, then maps the knob position linearly onto a cell count of 3 to 3600; the
            // grid is rebuilt on every drag frame.
            pageIndex = constrain(pageIndex + mouseX - pmouseX, unitSize + offset, width - unitSize - offset);
            cellCount = round(map(pageIndex, unitSize + offset, width - unitSize - offset, 3, 3600));
            initSampleGrid(cellCount);
            // Raising dataReady marks the mesh as needing a redraw after the cell count changed.
            dataReady = 1;
        }
        shape(sliderShape);
        fill(120);
        rect(unitSize + offset, unitSize / 2 - iconSize / 6, pageIndex - unitSize - offset, iconSize / 3);

        // Above 750 cells a square marker is drawn at the track position of 750, the same count
        // that handleButton case 6 restores.
        if (cellCount > 750) {
            // The inverse of the knob mapping: 750 on the 3..3600 range is about 20.8 percent of
            // the way along the track.
            int sliderX = round(map(750, 3, 3600, unitSize + offset, width - unitSize - offset));
            fill(120);
            rect(sliderX - iconSize / 2, unitSize / 2 - iconSize / 2, iconSize, iconSize);
            fill(255);
            rect(sliderX - iconSize / 6, unitSize / 2 - iconSize / 6, iconSize / 3, iconSize / 3);
        }

        // The close button's top-right cell is only highlighted while a touch is active, no slider
        // drag is in progress and the finger is inside that cell.
        if (touchState == 0 && selectedIndex == -1 && mouseX > width - unitSize && mouseY < unitSize) {
            fill(230);
            rect(width - unitSize, 0, unitSize, unitSize);
        }

        // knob
        tint(120);
        // The knob is drawn centered at the slider position, so image mode is assumed to be CENTER
        // throughout these draw helpers.
        image(circleIcon2, pageIndex, unitSize / 2);

        // grid icon
        image(gridIcon, unitSize / 2, unitSize / 2);

        image(closeIcon, width - unitSize / 2, unitSize / 2);

        noTint();
    }

    private void createDotsIcon(int size) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.smooth(8);
        g.beginDraw();
        g.fill(255, 255);
        g.noStroke();
        g.ellipse(size / 2, size / 4, size / 6, size / 6);
        g.ellipse(size / 2, size / 2, size / 6, size / 6);
        g.ellipse(size / 2, size * 3 / 4, size / 6, size / 6);
        g.endDraw();

        foregroundIcon = g;
    }

    // Recomputes the grid vertices, warped through the mesh unless meshMode is set.
    private static void rebuildMesh() {
        float halfWidth = sourceImage.width / 2;
        float halfHeight = sourceImage.height / 2;
        int i = 0;
        float px;
        float py;
        for (int y = 0; y <= gridRows; ++y) {
            for (int x = 0; x <= gridCols; ++x) {
                // The integer product is taken before dividing by gridCols, so vertices land on
                // whole pixels; with width 1000 and 3 columns the x positions are -500, -167, 166,
                // 500 after centering.
                px = sourceImage.width * x / gridCols - halfWidth;
                py = sourceImage.height * y / gridRows - halfHeight;
                // With meshMode at -1 each vertex is displaced through the warp mesh; any other
                // value yields the undeformed grid centered on the origin.
                if (meshMode == -1) {
                    PVector warped = graph.warpPoint(px, py);
                    gridVertices[i][0] = warped.x;
                    gridVertices[i][1] = warped.y;
                } else {
                    gridVertices[i][0] = px;
                    gridVertices[i][1] = py;
                }
                i++;
            }
        }

        // Both flags are cleared only after every vertex is written, so a reader seeing dataReady
        // at -1 gets a complete grid.
        meshDirty = -1;
        dataReady = -1;
    }

    private void createCircleIcon(int size) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.smooth(8);
        g.beginDraw();
        g.noStroke();
        g.fill(255);
        g.ellipse(size / 2, size / 2, size * 490 / 512, size * 490 / 512);
        g.endDraw();

        circleIcon2 = g;
    }

    private void drawToolbar2() {

        // The corner radius scales with unitSize and is kept even; with unitSize 160 it is 2 * 7 =
        // 14.
        final int offset = 2 * ceil(((7 * unitSize) / 160));

        fill(0, 180);
        rect(0, 0, width, height);

        fill(0xFFFFFFFF);

        rect(0, 0, unitSize * 3, unitSize, 0, 0, offset, 0);

        // hovered button
        if (touchState == 0 &&
            mouseX < (3 * unitSize) &&
            mouseY < unitSize) {

            // Snaps the touch to the left edge of the toolbar cell under it; integer division
            // gives 0, 1 or 2 cells.
            int hoverX = floor(mouseX / unitSize) * unitSize;

            // This fill is replaced by the next line before anything is drawn.
            fill(palette[4], 40);

            fill(230);
            // The last of the three toolbar cells gets the rounded bottom-right corner to match
            // the toolbar background.
            if (mouseX < 2 * unitSize)
                rect(hoverX, 0, unitSize, unitSize);
            else
                rect(hoverX, 0, unitSize, unitSize, 0, 0, offset, 0);
        }


        tint(120);

        image(cropIcon, unitSize / 2, unitSize / 2);

        if (sourceImage != null) {
            image(heartIcon, unitSize * 3 / 2, unitSize / 2);
        } else {
            pushMatrix();
            translate(unitSize * 3 / 2, unitSize / 2);
            // Without a loaded image the heart wobbles with a period of about 138 frames and the
            // output icon is dimmed by the tint that follows.
            rotate(sin((float) frameCount / 21.99115f) * 0.6f);
            image(heartIcon, 0, 0);
            popMatrix();
            tint(200);
        }


        image(outputImage, unitSize * 5 / 2, unitSize / 2);

        noTint();
    }

    // Resets the setting chosen by index and gives haptic feedback.
    private void handleButton(int i) {
        // Every reset needs a loaded image and is ignored on the first frame.
        if (sourceImage != null && frameCount > 1) {
            switch (i) {
                case 0:
                    animationStep = 0;
                    deltaScale = imageScale;
                    // Case 0 fits the image into the area below the toolbar and above the footer,
                    // keeping margin free in total.
                    float netWidth = (float) width - margin;
                    float netHeight = (float) height - unitSize - footerHeight - margin;
                    // Comparing aspect ratios picks the limiting side; a tall image in a wide area
                    // is fitted by height.
                    if (netHeight / netWidth >= (float) sourceImage.height / sourceImage.width) {
                        displayScale = imageScale = netWidth / sourceImage.width;
                    } else {
                        displayScale = imageScale = netHeight / sourceImage.height;
                    }
                    // deltaScale ends as old scale minus new scale, and icon_x/icon_y hold the pan
                    // shift, so the change can be animated from animationStep 0.
                    deltaScale -= imageScale;
                    final float windowCenterX = width >> 1;
                    final float imageWidth = sourceImage.width / 2 * imageScale;
                    final float imageHeight = sourceImage.height / 2 * imageScale;
                    final float windowCenterY2 = (height - unitSize - footerHeight) / 2 + unitSize;
                    final float x = offsetX;
                    final float y = offsetY;
                    // The image centre may move from the window centre only by as much as the
                    // image overhangs the area, so no gap opens when the image is larger than the
                    // view.
                    float iw = imageWidth - constrain(windowCenterX - margin / 2f, 0, imageWidth);
                    float ih = imageHeight - constrain(windowCenterY2 - margin / 2f - unitSize, 0, imageHeight);
                    offsetX = windowCenterX + constrain(offsetX - windowCenterX, -iw, iw);
                    offsetY = windowCenterY2 + constrain(offsetY - windowCenterY2, -ih, ih);

                    // Each value goes through its own apply(), so the three keys are written as
                    // separate asynchronous commits.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", imageScale).apply();

                    icon_x = x - offsetX;
                    icon_y = y - offsetY;
                    break;

                case 1:
                    // Cases 1 to 3 index anchorPoints and the mesh by hli, so hli must name a
                    // valid anchor when these buttons are pressed; at -1 they throw.
                    anchorPoints[hli][2] = 0;
                    anchorPoints[hli][3] = 0;
                    anchorPoints[hli][4] = 0;

                    changeState = 1;
                    break;

                case 2:
                    // Clearing one effect pair leaves column 9 naming the effect that is still
                    // present, or -1 when neither remains.
                    if (fishOrTwirl == -1) {
                        anchorPoints[hli][5] = 0;
                        anchorPoints[hli][6] = 0;

                        if (anchorPoints[hli][7] != 0) {
                            anchorPoints[hli][9] = 1;
                        } else {
                            anchorPoints[hli][9] = -1;
                        }

                    } else {
                        anchorPoints[hli][7] = 0;
                        anchorPoints[hli][8] = 0;

                        if (anchorPoints[hli][5] != 0) {
                            anchorPoints[hli][9] = 0;
                        } else {
                            anchorPoints[hli][9] = -1;
                        }
                    }

                    changeState = 1;
                    break;

                case 3:
                    graph.setPosition(hli, anchorPoints[hli][0], anchorPoints[hli][1]);
                    changeState = 1;
                    break;

                case 4:
                    graph.setWeightPower(1);
                    sam = 1;
                    changeState = 1;
                    break;

                case 5:
                    graph.setFalloff(2);
                    baseScale = 2;
                    changeState = 1;
                    break;

                case 6:
                    cellCount = 750;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cells", cellCount).apply();
                    // Places the knob at the track position of the restored count using the same
                    // mapping as drawSlider.
                    pageIndex = round(map(cellCount, 3, 3600, unitSize + unitSize / 8, width - unitSize - unitSize / 8));
                    initSampleGrid(cellCount);
                    changeState = 1;
                    break;

                default:
                    break;
            }

            // Vibration runs for any index once the guard passes, including unmatched ones.
            vibrator.vibrate(75);
        }
    }

    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 identifies this picker result when the activity receives it.
        getActivity().startActivityForResult(photoPickerIntent, 1);
    }

    private void createRingIcon(int size) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.smooth(8);
        g.beginDraw();
        g.noFill();
        g.strokeWeight(size / 8);
        g.stroke(palette[4]);
        g.pushMatrix();
        g.translate(size / 2, size / 2);
        g.fill(47);
        g.ellipse(0, 0, size * 380 / 512, size * 380 / 512);
        g.noStroke();
        g.fill(palette[4]);
        g.ellipse(0, 0, (size * 380 / 512) / 2.5f, (size * 380 / 512) / 2.5f);
        g.popMatrix();
        g.endDraw();

        gearIcon = g;
    }

    private void loadData() {

        // The mesh and anchors are restored from two text files in a hidden cache folder under
        // external storage.
        final File dataDir = new File(Mls.findExternalStorageDir(), "Pictures/Warp Labs/.cache");
        final String[] data0 = loadStrings(dataDir + "/r0.txt");

        graph = new WarpMesh();

        // Each line of r0.txt holds four @-separated floats: a point pair added to the warp mesh.
        for (int i = 0; i < data0.length; i++) {
            final String[] pair = data0[i].split("@");
            final PVector a = new PVector(parseFloat(pair[0]), parseFloat(pair[1]));
            final PVector b = new PVector(parseFloat(pair[2]), parseFloat(pair[3]));
            graph.addPoint(a, b);
        }

        final String[] data1 = loadStrings(dataDir + "/r1.txt");
        // Each line of r1.txt holds ten @-separated floats per anchor; a shorter line throws
        // ArrayIndexOutOfBoundsException.
        anchorPoints = new float[data1.length][10];

        for (int i = 0; i < data1.length; i++) {
            final String[] str = data1[i].split("@");
            anchorPoints[i][0] = parseFloat(str[0]);
            anchorPoints[i][1] = parseFloat(str[1]);
            anchorPoints[i][2] = parseFloat(str[2]);
            anchorPoints[i][3] = parseFloat(str[3]);
            anchorPoints[i][4] = parseFloat(str[4]);
            anchorPoints[i][5] = parseFloat(str[5]);
            anchorPoints[i][6] = parseFloat(str[6]);
            anchorPoints[i][7] = parseFloat(str[7]);
            anchorPoints[i][8] = parseFloat(str[8]);
            anchorPoints[i][9] = parseFloat(str[9]);
        }

        dataReady = 1;
    }

    private void createMenuIcon(int size) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.smooth(8);
        g.beginDraw();
        g.background(0xFF000000);
        g.strokeJoin(ROUND);
        g.strokeCap(PROJECT);
        g.stroke(255);
        g.strokeWeight(size / 12);
        g.fill(0xFFFFFFFF);
        g.rect(size * 83 / 512, size * 83 / 512, size * 173 / 256,
            size * 173 / 256, size * 7 / 128);

        g.fill(0xFF000000);
        g.strokeWeight(size / 24);
        g.ellipse(size >> 1, size * 341 / 512, size * 77 / 256, size * 77 / 256);

        g.stroke(0xFF000000);
        g.triangle(size * 177 / 256, size * 7 / 64 - size * 9 / 256, size * 227 / 256,
            size * 156 / 512 - size * 9 / 256, size * 227 / 256,
            size * 7 / 64 - size * 9 / 256);

        g.stroke(0xFFFFFFFF);
        g.rect(size * 47 / 256, size * 47 / 256, size * 237 / 512,
            size * 55 / 256);

        g.endDraw();

        brushIcon = g;

        // The brush graphic is handed to createMaskBuffer, then its renderer cache entry and the
        // field are dropped, so it is only needed for that call.
        createMaskBuffer(size, 1);

        this.g.removeCache(brushIcon);
        brushIcon = null;
    }

    private void buildShapes() {
        anchorShape = createShape(GROUP);
        PShape s;

        final float p = unitSize / 8;
        final float h = (3f * p) / 2f;
        final float trackWidth = width / 2 - h + p / 2f - p * 4f;

        // Corner radius, kept even; with unitSize 160 it is 6.
        final float f = ceil(((3 * unitSize) / 160)) << 1;

        fill(palette[2]);
        s = createShape(RECT, 0, height - footerHeight, width, footerHeight);
        anchorShape.addChild(s);

        fill(14);

        final float g = (width / 2) + (p / 2f);

        s = createShape(RECT, g + unitSize, height - footerHeight + p, width / 2 - h - unitSize, footerHeight - 2f * p, f);
        anchorShape.addChild(s);


        fill(33);

        s = createShape(RECT, p, height - footerHeight + p, width / 2 - h + unitSize, footerHeight / 2 - h, f);
        anchorShape.addChild(s);
        s = createShape(RECT, footerHeight / 2 + p - p / 2f, height - footerHeight / 2 + p / 2f, width / 2 - h + p / 2f, footerHeight / 2 - h, f);
        anchorShape.addChild(s);
        s = createShape(RECT, p, height - footerHeight / 2 + p / 2f, footerHeight / 2 - h, footerHeight / 2 - h, f);
        anchorShape.addChild(s);
        fill(80);
        s = createShape(RECT, 3f * p, this.height - this.footerHeight * 3 / 4 + p / 4f - iconSize / 6, width / 2 - 5.5f * p + this.unitSize,
            iconSize / 3);
        anchorShape.addChild(s);
        s = createShape(RECT, 3f * p + footerHeight / 2 - p / 2f, this.height - this.footerHeight / 4 - p / 4f - iconSize / 6, trackWidth, iconSize / 3);
        anchorShape.addChild(s);
        fill(palette[4]);
        s = createShape(RECT, p + footerHeight / 2 - p / 2f + (width / 2 - h + p / 2f) / 2f - iconSize / 2,
            this.height - this.footerHeight / 4 - p / 4f - iconSize / 2, iconSize, iconSize);
        anchorShape.addChild(s);

        fill(22);

        s = createShape(RECT, 0, height - footerHeight - 1, width, 2);
        anchorShape.addChild(s);
    }

    private void createSpinnerIcon(int size) {

        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.smooth(8);
        g.beginDraw();
        g.noFill();
        g.stroke(255, 255);
        g.strokeWeight(g.width * 28 / 192);
        g.translate(g.width / 2, g.height / 2);

        g.ellipse(0, 0, g.width * 230 / 512, g.width * 230 / 512);

        g.noStroke();
        g.fill(255, 255);

        final int slices = 6;
        for (int i = 0; i < slices; i++) {
            g.rotate(PI * 2 / slices);
            g.quad(-g.width * 48 / 512, -g.width * 204 / 512,
                g.width * 48 / 512, -g.width * 204 / 512,
                g.width * 62 / 512, -g.width * 108 / 512,
                -g.width * 62 / 512, -g.width * 108 / 512);

        }

        g.endDraw();

        cropIcon = g;

    }

    private void buildIcons() {
        // Sizes are computed in integer math relative to a 160-pixel unit and doubled so they are
        // always even, keeping centered drawing on whole pixels; with unitSize 160 the base icon
        // size is 76.
        final int offset = ceil(((38 * unitSize) / 160)) << 1;
        final int iconSizeLarge = ceil(((40 * unitSize) / 160)) << 1;
        final int elementSizeSmall = ceil(((28 * unitSize) / 160)) << 1;
        final int elementSizeSmallest = ceil(((16 * unitSize) / 160)) << 1;
        // This value is computed and discarded.
        ceil(((52 * unitSize) / 160));
        final int elementSizeTiny = ceil(((32 * unitSize) / 160)) << 1;
        final int elementSizeMicro = ceil(((10 * unitSize) / 160)) << 1;
        final int elementSizeNano = ceil(((16 * unitSize) / 160)) << 1;
        final int closeButtonSize = ceil(((140 * unitSize) / 160)) << 1;
        final int saveIconThingy2 = ceil(((140 * unitSize) / 160 * 412) / 512) << 1;

        createDotsIcon(offset);

        createSpinnerIcon(offset);

        buildBackIcon(offset);

        buildRingIcon(offset);

        buildGridIcon(offset);

        buildRotateIcon(offset);

        buildSpinnerIcon(offset);

        buildPhotoIcon(offset);

        createMenuIcon(offset);

        createCrossIcon(offset);

        createWaveImage(offset);

        createChevronIcon(offset);

        buildShareIcon(offset);

        buildHeartIcon(iconSizeLarge);

        buildCloseIcon(offset);

        createGridIcon(offset);

        createRingIcon(elementSizeSmall);

        createCircleIcon(elementSizeSmallest);

        createGearImage(elementSizeTiny);

        createDotImage(elementSizeMicro, 0);
        createRingImage(elementSizeNano, 0);
        createDotImage(elementSizeMicro, 1);
        createRingImage(elementSizeNano, 1);

        buildRingIcon2(round(2 * unitSize) + unitSize / 8);

        drawShapeBuffer(closeButtonSize, saveIconThingy2);

    }

}
