package com.dravotor.mls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class Mls extends PApplet {

    /**
     * These fields are static because the static AsyncTask classes below work on them without an
     * instance.
     */
    private static WarpMesh graph;

    private static PImage sourceImage;

    private static int gridCols, gridRows;
    private static float[][] gridVertices;
    public static float[][] anchorPoints;

    private static String imageExtension;


    /**
     * -1 means no image has been loaded yet. loadSharedImage sets it to 1.
     */
    private static int dataReady = -1;

    private PImage arrowIcon;
    private PImage maskIcon;
    private float margin;
    private float sliderX;
    private int dragRegion;

    private PImage outputImage;

    private PGraphics panelBuffer;
    private float offsetX, offsetY;
    private float panY;
    private float scale, baseScale;
    private int unitSize;
    private int footerHeight;
    private Uri imageUri;
    private int cacheType;
    private int cellCount;
    private int selectedNode = -1, selectedIndex = -1;
    private boolean animating = false, dragging = false;
    private int direction = 1, alpha = 255;
    private float displayScale = 1, dragStartX2 = 0;
    private int hoverNode = -1;
    private int activeArea = -1;
    private int gridMode = -1, runCount = 0;
    private int fishOrTwirl = -1;
    private int dialogStep = 1;


    /**
     * This task marks busy while forces compute. onPostExecute resets both flags on the UI thread.
     */
    static class BackgroundTask2 extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground (Void... params) {
            computeForces();

            return "done";
        }

        @Override
        protected void onPostExecute (String result) {
            // The background method always returns "done", so this check always passes.
            if (result.equals("done")) {
                taskState = -1;
                busy = 0;
            }
        }

        @Override
        public void onPreExecute () {
            taskState = 1;
            busy = 1;
        }
    }

    static class BackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground (Void... params) {

            computeEdgeLayout();
            return "done";
        }

        @Override
        protected void onPostExecute (String result) {
            if (result.equals("done")) {
                taskState = -1;
            }
        }

        @Override
        public void onPreExecute () {
            taskState = 1;
        }
    }

    static class MeshTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground (Void... params) {
            computeMesh();
            return "done";
        }

        @Override
        protected void onPostExecute (String result) {
            if (result.equals("done")) {
                taskState = -1;
            }
        }

        @Override
        public void onPreExecute () {
            taskState = 1;
        }
    }

    // Draws the icon shape into an offscreen buffer.
    private void drawShapeBuffer(int antialias, int sketchRatio) {

            // The buffer is forced to the Android 2D renderer, whatever the sketch's own renderer
            // is.
            PGraphics shapeBuffer = createGraphics(antialias, sketchRatio, "processing.core.PGraphicsAndroid2D");
            shapeBuffer.smooth(8);
            shapeBuffer.beginDraw();
            shapeBuffer.pushMatrix();
            // The origin is the buffer centre, shifted down by 10/384 of the height.
            shapeBuffer.translate(antialias / 2, sketchRatio / 2 + 10 * sketchRatio / 384);
            shapeBuffer.strokeWeight(antialias / 128);
            shapeBuffer.stroke(0x5d, 255);
            shapeBuffer.strokeCap(ROUND);
            shapeBuffer.strokeJoin(ROUND);
            // noStroke cancels the stroke settings above, so the first shape is filled only, at
            // alpha 50.
            shapeBuffer.noStroke();
            shapeBuffer.noFill();

            shapeBuffer.fill(0, 50);

            shapeBuffer.beginShape();

            // Every point is a fraction of the width over 512, so the shape scales with the
            // buffer. Integer math truncates each coordinate before it becomes a float.
            float outline1 = -antialias * 215 / 512, outline2 = -antialias * 157 / 512;
            shapeBuffer.vertex(outline1, outline2);

            float outline3 = -antialias * 149 / 512, outline4 = -antialias * 163 / 512;
            shapeBuffer.vertex(outline3, outline4);

            float outline5 = -antialias * 82 / 512, outline6 = -antialias * 167 / 512;
            shapeBuffer.vertex(outline5, outline6);

            float outline7 = -antialias * 18 / 512, outline8 = -antialias * 170 / 512;
            shapeBuffer.vertex(outline7, outline8);

            float outline9 = antialias * 45 / 512, outline10 = -antialias * 175 / 512;
            shapeBuffer.vertex(outline9, outline10);

            float outline11 = antialias * 108 / 512, outline12 = -antialias * 181 / 512;
            shapeBuffer.vertex(outline11, outline12);

            float outline13 = antialias * 174 / 512, outline14 = -antialias * 189 / 512;
            shapeBuffer.vertex(outline13, outline14);

            float outline15 = antialias * 183 / 512, outline16 = -antialias * 126 / 512;
            shapeBuffer.vertex(outline15, outline16);

            float outline17 = antialias * 117 / 512, outline18 = -antialias * 118 / 512;
            shapeBuffer.vertex(outline17, outline18);

            float outline19 = antialias * 53 / 512, outline20 = -antialias * 112 / 512;
            shapeBuffer.vertex(outline19, outline20);

            float outline21 = -antialias * 11 / 512, outline22 = -antialias * 109 / 512;
            shapeBuffer.vertex(outline21, outline22);

            float outline23 = -antialias * 75 / 512, outline24 = -antialias * 107 / 512;
            shapeBuffer.vertex(outline23, outline24);

            float outline25 = -antialias * 141 / 512, outline26 = -antialias * 103 / 512;
            shapeBuffer.vertex(outline25, outline26);

            float outline27 = -antialias * 208 / 512, outline28 = -antialias * 96 / 512;
            shapeBuffer.vertex(outline27, outline28);

            float outline29 = -antialias * 197 / 512, outline30 = -antialias * 37 / 512;
            shapeBuffer.vertex(outline29, outline30);

            float outline31 = -antialias * 131 / 512, outline32 = -antialias * 43 / 512;
            shapeBuffer.vertex(outline31, outline32);

            float outline33 = -antialias * 68 / 512, outline34 = -antialias * 45 / 512;
            shapeBuffer.vertex(outline33, outline34);

            float outline35 = -antialias * 3 / 512, outline36 = -antialias * 47 / 512;
            shapeBuffer.vertex(outline35, outline36);

            float outline37 = antialias * 62 / 512;
            shapeBuffer.vertex(outline37, outline36);

            float outline38 = antialias * 128 / 512, outline39 = -antialias * 50 / 512;
            shapeBuffer.vertex(outline38, outline39);

            float outline40 = antialias * 196 / 512, outline41 = -antialias * 55 / 512;
            shapeBuffer.vertex(outline40, outline41);

            float outline42 = antialias * 208 / 512, outline43 = antialias * 22 / 512;
            shapeBuffer.vertex(outline42, outline43);

            float outline44 = antialias * 138 / 512;
            shapeBuffer.vertex(outline44, outline43);

            float outline45 = antialias * 69 / 512, outline46 = antialias * 19 / 512;
            shapeBuffer.vertex(outline45, outline46);

            float outline47 = antialias * 4 / 512, outline48 = antialias * 16 / 512;
            shapeBuffer.vertex(outline47, outline48);

            float outline49 = -antialias * 59 / 512, outline50 = antialias * 15 / 512;
            shapeBuffer.vertex(outline49, outline50);

            float outline51 = -antialias * 120 / 512, outline52 = antialias * 17 / 512;
            shapeBuffer.vertex(outline51, outline52);

            float outline53 = -antialias * 183 / 512, outline54 = antialias * 20 / 512;
            shapeBuffer.vertex(outline53, outline54);

            float outline55 = antialias * 74 / 512;
            shapeBuffer.vertex(outline8, outline55);

            float outline56 = antialias * 72 / 512;
            shapeBuffer.vertex(outline22, outline56);

            float outline57 = -antialias * 51 / 512;
            shapeBuffer.vertex(outline57, outline55);

            float outline58 = antialias * 9 / 512, outline59 = antialias * 78 / 512;
            shapeBuffer.vertex(outline58, outline59);

            float outline60 = antialias * 86 / 512;
            shapeBuffer.vertex(outline55, outline60);

            float outline61 = antialias * 143 / 512, outline62 = antialias * 95 / 512;
            shapeBuffer.vertex(outline61, outline62);

            float outline63 = antialias * 215 / 512, outline64 = antialias * 98 / 512;
            shapeBuffer.vertex(outline63, outline64);

            float outline65 = antialias * 216 / 512, outline66 = antialias * 167 / 512;
            shapeBuffer.vertex(outline65, outline66);

            float outline67 = antialias * 145 / 512, outline68 = antialias * 163 / 512;
            shapeBuffer.vertex(outline67, outline68);

            float outline69 = antialias * 76 / 512, outline70 = antialias * 152 / 512;
            shapeBuffer.vertex(outline69, outline70);

            float outline71 = antialias * 13 / 512, outline72 = antialias * 140 / 512;
            shapeBuffer.vertex(outline71, outline72);

            float outline73 = antialias * 132 / 512;
            shapeBuffer.vertex(outline34, outline73);

            float outline74 = -antialias * 102 / 512;
            shapeBuffer.vertex(outline74, outline38);

            float outline75 = antialias * 130 / 512;
            shapeBuffer.vertex(outline4, outline75);

            shapeBuffer.vertex(outline8, outline55);
            shapeBuffer.vertex(outline53, outline54);
            shapeBuffer.vertex(outline29, outline30);
            shapeBuffer.vertex(outline27, outline28);

            shapeBuffer.vertex(outline1, outline2);
            shapeBuffer.vertex(outline3, outline4);
            shapeBuffer.vertex(outline25, outline26);
            shapeBuffer.vertex(outline31, outline32);

            shapeBuffer.vertex(outline51, outline52);
            shapeBuffer.vertex(outline22, outline56);
            shapeBuffer.vertex(outline74, outline38);
            shapeBuffer.vertex(outline34, outline73);

            shapeBuffer.vertex(outline57, outline55);
            shapeBuffer.vertex(outline49, outline50);
            shapeBuffer.vertex(outline33, outline34);
            shapeBuffer.vertex(outline23, outline24);

            shapeBuffer.vertex(outline5, outline6);
            shapeBuffer.vertex(outline7, outline8);
            shapeBuffer.vertex(outline21, outline22);
            shapeBuffer.vertex(outline35, outline36);

            shapeBuffer.vertex(outline47, outline48);
            shapeBuffer.vertex(outline58, outline59);
            shapeBuffer.vertex(outline71, outline72);
            shapeBuffer.vertex(outline69, outline70);

            shapeBuffer.vertex(outline55, outline60);
            shapeBuffer.vertex(outline45, outline46);
            shapeBuffer.vertex(outline37, outline36);
            shapeBuffer.vertex(outline19, outline20);

            shapeBuffer.vertex(outline9, outline10);
            shapeBuffer.vertex(outline11, outline12);
            shapeBuffer.vertex(outline17, outline18);
            shapeBuffer.vertex(outline38, outline39);

            shapeBuffer.vertex(outline44, outline43);
            shapeBuffer.vertex(outline61, outline62);
            shapeBuffer.vertex(outline67, outline68);
            shapeBuffer.vertex(outline65, outline66);

            shapeBuffer.vertex(outline63, outline64);
            shapeBuffer.vertex(outline42, outline43);
            shapeBuffer.vertex(outline40, outline41);
            shapeBuffer.vertex(outline15, outline16);

            shapeBuffer.vertex(outline13, outline14);

            shapeBuffer.endShape();

            // Stroke stays disabled, so this weight and the closed outline below draw nothing, and
            // the second shape fills with the same colour.
            shapeBuffer.strokeWeight(antialias / 64);

            shapeBuffer.beginShape();
            shapeBuffer.vertex(outline1, outline2);

            shapeBuffer.vertex(outline3, outline4);
            shapeBuffer.vertex(outline5, outline6);
            shapeBuffer.vertex(outline7, outline8);

            shapeBuffer.vertex(outline9, outline10);
            shapeBuffer.vertex(outline11, outline12);

            shapeBuffer.vertex(outline13, outline14);
            shapeBuffer.vertex(outline15, outline16);

            shapeBuffer.vertex(outline40, outline41);
            shapeBuffer.vertex(outline42, outline43);

            shapeBuffer.vertex(outline63, outline64);
            shapeBuffer.vertex(outline65, outline66);

            shapeBuffer.vertex(outline67, outline68);
            shapeBuffer.vertex(outline69, outline70);
            shapeBuffer.vertex(outline71, outline72);

            shapeBuffer.vertex(outline34, outline73);
            shapeBuffer.vertex(outline74, outline38);
            shapeBuffer.vertex(outline4, outline75);
            shapeBuffer.vertex(outline8, outline55);

            shapeBuffer.vertex(outline53, outline54);
            shapeBuffer.vertex(outline29, outline30);

            shapeBuffer.vertex(outline27, outline28);
            shapeBuffer.vertex(outline1, outline2);
            shapeBuffer.endShape(CLOSE);
            shapeBuffer.popMatrix();
            shapeBuffer.endDraw();

            // The finished buffer itself is kept as the icon, with no copy made.
            arrowIcon = shapeBuffer;

    }


    private void updateAnchors(int anchorMode, PVector worldPos) {
        switch(anchorMode) {
            case -1:

                // removing the selected anchor
                float[][] pAGlobals12 = new float[anchorPoints.length - 1][10];
                // Counter m becomes 1 once cav reaches selectedNode, so every later row is read
                // one slot further on and the selected row is skipped. selectedNode must be a
                // valid index, and anchorPoints must hold at least one row, or the new array size
                // goes negative.
                for (int cav = 0, m = 0; cav < anchorPoints.length - 1; cav++) {
                    if (cav == selectedNode) m++;

                    pAGlobals12[cav][0] = anchorPoints[cav+m][0];
                    pAGlobals12[cav][1] = anchorPoints[cav+m][1];
                    pAGlobals12[cav][2] = anchorPoints[cav+m][2];
                    pAGlobals12[cav][3] = anchorPoints[cav+m][3];
                    pAGlobals12[cav][4] = anchorPoints[cav+m][4];
                    pAGlobals12[cav][5] = anchorPoints[cav+m][5];
                    pAGlobals12[cav][6] = anchorPoints[cav+m][6];
                    pAGlobals12[cav][7] = anchorPoints[cav+m][7];
                    pAGlobals12[cav][8] = anchorPoints[cav+m][8];
                    pAGlobals12[cav][9] = anchorPoints[cav+m][9];
                }
                // The result is copied into a fresh array, not aliased, so anchorPoints never
                // shares rows with the temporary.
                anchorPoints = new float[pAGlobals12.length][10];
                PApplet.arrayCopy(pAGlobals12, anchorPoints);



                break;
            case 1:

                //adding
                float[][] pAGlobals10 = new float[anchorPoints.length + 1][10];
                for (int k8 = 0; k8 < anchorPoints.length; k8++) {
                    pAGlobals10[k8][0] = anchorPoints[k8][0];
                    pAGlobals10[k8][1] = anchorPoints[k8][1];
                    pAGlobals10[k8][2] = anchorPoints[k8][2];
                    pAGlobals10[k8][3] = anchorPoints[k8][3];
                    pAGlobals10[k8][4] = anchorPoints[k8][4];
                    pAGlobals10[k8][5] = anchorPoints[k8][5];
                    pAGlobals10[k8][6] = anchorPoints[k8][6];
                    pAGlobals10[k8][7] = anchorPoints[k8][7];
                    pAGlobals10[k8][8] = anchorPoints[k8][8];
                    pAGlobals10[k8][9] = anchorPoints[k8][9];
                }
                // The new anchor is appended at the end, so every existing anchor keeps its index
                // and selectedNode stays valid.
                pAGlobals10[anchorPoints.length][0] = worldPos.x;
                pAGlobals10[anchorPoints.length][1] = worldPos.y;
                pAGlobals10[anchorPoints.length][2] = 0;
                pAGlobals10[anchorPoints.length][3] = 0;
                pAGlobals10[anchorPoints.length][4] = 0;
                pAGlobals10[anchorPoints.length][5] = 0;
                pAGlobals10[anchorPoints.length][6] = 0;
                pAGlobals10[anchorPoints.length][7] = 0;
                pAGlobals10[anchorPoints.length][8] = 0;
                // Index 9 is set to -1 here, matching the four starting anchors built when an
                // image is loaded.
                pAGlobals10[anchorPoints.length][9] = -1.0f;
                anchorPoints = new float[pAGlobals10.length][10];
                PApplet.arrayCopy(pAGlobals10, anchorPoints);
                break;
        }
    }

    private void loadSharedImage(Intent i) {
        Uri newUri = i.getParcelableExtra(Intent.EXTRA_STREAM);

        if (newUri != null) {


            imageUri = newUri;

            int orientation = readRotation(newUri);
            Bitmap srcImg = loadScaledBitmap(imageUri, orientation);

            String newExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContext().getContentResolver().getType(imageUri));

            // The MIME type may be unknown, so the extension falls back to png. That sends the
            // image down the ARGB path below.
            if (newExtension == null) {
                newExtension = "png";
            }
            imageExtension = newExtension;


            // Only a jpg extension gets an RGB buffer with cacheType 0. Everything else keeps
            // alpha with cacheType 1, which is persisted for later reads.
            if (imageExtension.equals("jpg")) {
                sourceImage = createImage(srcImg.getWidth(), srcImg.getHeight(), RGB);
                cacheType = 0;
            } else {
                sourceImage = createImage(srcImg.getWidth(), srcImg.getHeight(), ARGB);
                cacheType = 1;
            }

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cacheType", cacheType).apply();

            sourceImage.loadPixels();
            // The pixels are written straight into the PImage's array with the stride equal to the
            // bitmap width. This works because the image was created with the bitmap's exact size.
            srcImg.getPixels(
                    sourceImage.pixels,
                    0,
                    srcImg.getWidth(),
                    0,
                    0,
                    srcImg.getWidth(),
                    srcImg.getHeight()
            );
            sourceImage.updatePixels();

            graph = new WarpMesh();


            final float availableWidth = width - margin;
            final float availableHeight = height - unitSize - footerHeight - margin;
            // This is a fit-inside test. If the free area is relatively taller than the image,
            // width is the limiting side. For example, with a free area of 1000 x 1500 and an
            // image of 2000 x 1000, 1.5 >= 0.5, so the scale is 1000 / 2000 = 0.5.
            if ((availableHeight / availableWidth) >= (sourceImage.height / (float) sourceImage.width)) {
                scale = availableWidth / sourceImage.width;
                displayScale = scale;
            } else {
                scale = availableHeight / sourceImage.height ;
                displayScale = scale;
            }
            offsetX = (width / 2);
            // This centres the image vertically in the band between the top bar of height unitSize
            // and the footer.
            offsetY = ((height - unitSize - footerHeight) / 2) + unitSize;


            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();


            cellCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
            // This maps the stored cell count, in the range 3 to 3600, onto the slider's x span,
            // which is inset by unitSize plus one eighth of it on each side. The default is 750.
            sliderX = (round(map(cellCount, 3, 3600, unitSize + (unitSize / 8), width - unitSize - (unitSize / 8))));


            initSampleGrid(cellCount);


            fishOrTwirl = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", fishOrTwirl).apply();
            gridMode = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", gridMode).apply();

            panY = 1.0f;
            baseScale = 2.0f;
            graph.setWeightPower(panY);
            graph.setFalloff(baseScale);


            // The four starting anchors are the image corners in image-centred coordinates,
            // clockwise from top-left. Integer halves drop a pixel on odd sizes.
            anchorPoints =  new float[][]{ { -sourceImage.width / 2, -sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }, { sourceImage.width / 2, -sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }, {sourceImage.width / 2, sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }, {-sourceImage.width / 2, sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }};


            for (int k = 0; k < anchorPoints.length; k++) {
                graph.addPoint(new PVector(anchorPoints [k][0], anchorPoints [k][1]));
            }

            // dataReady = 1 is set only after the mesh, grid and anchors exist, so anything
            // checking it sees complete state.
            dataReady = 1;
            dialogStep = 0;

            activeArea = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", activeArea).apply();
            direction = 1;
            alpha = 255;
            selectedIndex = 3;

            dragStartX2 = 0;
            if (runCount <= 3) hoverNode = 1;

            // Both tasks are started only after anchors and the grid exist, because their
            // background work reads those statics.
            new BackgroundTask().execute();

            new BackgroundTask2().execute();


        }

    }

    // Copies the mask's low byte into the alpha of every non-transparent pixel.
    private void applyAlphaMask(PImage sourceImage, PImage maskImg) {
        sourceImage.loadPixels();
        maskImg.loadPixels();
        // The loop runs over the mask's length, so the source must have at least as many pixels as
        // the mask.
        for (int i = 0; i < maskImg.pixels.length; i++) {
            // Fully transparent source pixels are left untouched, so the mask can only change
            // alpha where the source is already visible.
            if (alpha(sourceImage.pixels[i]) != 0) {
                // The mask's blue byte becomes the alpha byte and the source's RGB is kept. For
                // example, mask 0xFF336699 with source 0xFF102030 gives 0x99102030.
                sourceImage.pixels[i] = (maskImg.pixels[i] & 0x000000FF) << 24 | (sourceImage.pixels[i]) & 0x00FFFFFF;
            }
        }
        sourceImage.updatePixels();
    }

    // Draws the texture-mapped, deformed image over the grid.
    private void drawTexturedGrid() {
        pushMatrix();
        // The mesh is pushed back along z to 100 so that overlays drawn later at z = 0 stay in
        // front of it.
        translate(0, 0, -100);
        textureMode(IMAGE);
        // draw triangle strips (textured)
        for (int r = 0; r < gridRows; r++) {
            beginShape(TRIANGLE_STRIP);
            texture(sourceImage);
            for (int c = 0; c <= gridCols; c++) {

                // each column adds the vertex of this row and the one below it to the strip
                vertex(
                        gridVertices[r * (gridCols + 1) + c][0],
                        gridVertices[r * (gridCols + 1) + c][1],
                        c * sourceImage.width / gridCols,
                        r * sourceImage.height / gridRows);
                vertex(
                        gridVertices[r * (gridCols + 1) + c + gridCols + 1][0],
                        gridVertices[r * (gridCols + 1) + c + gridCols + 1][1],
                        c * sourceImage.width / gridCols,
                        (r + 1) * sourceImage.height / gridRows);
            }
            endShape();
        }
        popMatrix();

    }

    private void createMaskBuffer(int maskSize, int maskType) {

        // The mask buffer is square and filled solid white before any alpha is applied.
        PGraphics maskBuffer = createGraphics(maskSize, maskSize, "processing.core.PGraphicsAndroid2D");

        maskBuffer.smooth(8);
        maskBuffer.beginDraw();
        maskBuffer.background(255);
        maskBuffer.endDraw();

        // Only maskType 1 produces output. Any other value leaves outputImage unchanged.
        switch(maskType) {

            case 1:
                outputImage = maskBuffer;
                // maskIcon must be set and at least as large in pixels as the buffer, which
                // applyAlphaMask relies on.
                applyAlphaMask(maskBuffer, maskIcon);
                break;

        }

    }


}
