/*
 * Runs an image-warping editor as a Processing sketch on Android. A picture is textured onto a
 * grid of triangle strips, and the grid's vertices are pushed through a WarpMesh (graph) of
 * draggable nodes; each node also has a row in anchorPoints holding its radius, angle and twist
 * settings. onCreate reads preferences and any picture shared into the app, and setup builds every
 * icon and shape and resumes a cached session. Each frame, draw relays out after a width change,
 * applies finger drags to the mesh, rebuilds gridVertices inline or through RebuildMeshTask, then
 * paints the image, the footer sliders and the screen chosen by dialogStep. mousePressed records
 * where a touch began and mouseReleased acts on where it ended, while KetaiGesture feeds onPinch,
 * onLongPress and onRotate. The static fields are shared with three AsyncTasks that rebuild the
 * grid and write the picture and node layout into a .cache folder, which setup and loadData read
 * back.
 */
package com.dravotor.mls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ketai.ui.KetaiGesture;
import ketai.ui.KetaiVibrate;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {

    /**
     * Rebuilds gridVertices off the UI thread. taskState goes to 1 in onPreExecute and back to -1
     * in onPostExecute, and draw only starts a new instance while taskState is -1.
     */
    static class RebuildMeshTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.runRebuildMesh();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            // doInBackground always returns "done", so this branch always runs. Resetting
            // taskState here, on the UI thread, is what lets draw start the next rebuild.
            if (result.equals("done")) {
                Mls.taskState = -1;
            }
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so draw sees 1 on its next check.
            Mls.taskState = 1;
        }
    }

    /**
     * These tasks are static nested classes, so they can reach only static state. That is why
     * taskState, busy and the methods that they run are static.
     */
    static class SaveImageTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            // taskState is shared with the other two tasks, so while the cached copy of the image
            // is being written, draw sees 1 and does not start a RebuildMeshTask.
            taskState = 1;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Writes sourceImage into the .cache folder through saveImage, on a background thread.
            runSaveImage();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                taskState = -1;
            }
        }
    }

    /**
     * Writes the node layout to r0.txt and r1.txt in the background. Besides taskState it raises
     * busy. That makes draw rebuild the grid inline, and it keeps mouseReleased from queuing
     * another SaveLayoutTask until this one posts.
     */
    static class SaveLayoutTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute() {
            taskState = 1;
            busy = 1;
        }

        @Override
        protected String doInBackground(Void... voids) {
            runSaveLayout();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                taskState = -1;
                // busy returns to 0 only here, on the UI thread, after the files are written.
                busy = 0;
            }
        }
    }

    /**
     * Node mesh that moves grid points through warpPoint and warp. Node i matches row i of
     * anchorPoints, so every add or remove here is paired with updateAnchors.
     */
    private static WarpMesh graph;
    /**
     * The picture being warped. It is null while nothing is loaded, which setup, draw and
     * handleButton check before touching the grid.
     */
    private static PImage sourceImage;
    /**
     * Column and row counts of the sampling grid. initSampleGrid sets both together, with the row
     * count following the image aspect.
     */
    private static int gridCols;
    private static int gridRows;
    /**
     * One [x, y] pair per grid vertex, in image space centred on the image centre. Pairs are
     * stored row by row with gridCols + 1 entries per row, so a vertex sits at index (gridCols +
     * 1) * row + col.
     */
    private static float[][] gridVertices;
    // corner points of the image, fed to the mesh
    public static float[][] anchorPoints;
    // 1 while the background task runs, -1 otherwise
    private static int taskState = -1;
    /**
     * File extension taken from the image's MIME type, or "png" when the type is unknown. "jpg"
     * selects an RGB image and the a.jpg cache file; anything else selects ARGB and a.png.
     */
    private static String imageExtension;
    /**
     * 1 while a finger rests on the rightmost toolbar button. rebuildMesh then lays out the
     * unwarped grid, and mouseReleased returns it to -1.
     */
    private static int showOriginal = -1;
    /**
     * Set to 1 when a slider or node edit changes the mesh, so draw rebuilds the grid; rebuildMesh
     * clears it. mouseReleased only adds a node while it is -1.
     */
    private static int meshDirty = -1;
    // -1 until image data is loaded, then 1
    private static int dataReady = -1;
    public static int moveNodeOrigin = -1;
    /**
     * Extra rotation in radians that distort applies to a point before computing its displacement.
     */
    static float angleOffset;
    /**
     * 1 while a SaveLayoutTask is pending, 0 otherwise.
     */
    private static int busy;
    /**
     * Gives 75 ms pulses from handleButton and onLongPress.
     */
    private KetaiVibrate vibrator;
    /**
     * pinchFocusX and pinchFocusY hold the image-space point that was under the pinch focus when
     * the pinch began.
     */
    private float pinchFocusX;
    private PImage menuIcon;
    private float pinchFocusY;
    private PImage settingsIcon;
    private PImage saveIcon;
    private PImage spiralIcon;
    private PImage editIcon;
    private PImage backIcon;
    private PImage galleryIcon;
    private PImage viewOriginalIcon;
    private PImage saveOptionImage;
    private PImage gridIcon;
    private PImage checkIcon;
    private PImage colorMarkIcon;
    private PShape topBarShape;
    private PImage angleIcon;
    private PShape nodeFooterShape;
    private PImage radiusKnobIcon;
    private PShape meshFooterShape;
    private PImage knobIcon;
    private PShape tabBarShape;
    private PImage shareIcon;
    private PShape sliderShape;
    private PImage openIcon;
    private int iconSize;
    private PImage resizeIcon;
    private float sliderX;
    private PImage weightIcon;
    private PImage ringIcon;
    private PImage editNodeImage;
    private PImage nodeDot;
    private PImage nodeRing;
    private PImage selectedNodeDot;
    private PImage selectedNodeRing;
    private float margin;
    private PImage saveIconMask;
    /**
     * Theme colours in use; setup makes this the same array as themeColors. Index 0 is the canvas
     * background, 1 the top bar, 2 the footer and 4 the current accent.
     */
    private int[] palette;
    /**
     * Target number of grid cells, from 3 to 3600 with a default of 750, stored under "cells".
     * initSampleGrid turns it into gridCols and gridRows.
     */
    private int cellCount;
    /**
     * Offscreen square of 2 × unitSize pixels that drawMagnifier renders the zoomed view into.
     */
    private PGraphics magnifier;
    /**
     * After computeBounds, bounds[0] is the top-left of the warped grid and bounds[1] its width
     * and height, in image units. exportImage rescales both in place.
     */
    private float[][] bounds;
    /**
     * Screen position of the image centre. The image is drawn at translate(offsetX, offsetY) and
     * scaled by scale.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Mesh weight exponent, 0 to 2 on the footer slider, default 1; passed to
     * graph.setWeightPower.
     */
    private float weightPower;
    /**
     * Screen pixels per image pixel. Pinch zoom keeps it between displayScale and 12 ×
     * displayScale.
     */
    private float scale;
    /**
     * Mesh falloff, 1 to 4 on the footer slider, default 2; passed to graph.setFalloff.
     */
    private float falloff;
    /**
     * Base layout unit in pixels, the rounded action bar height. Bars, buttons, paddings and icon
     * sizes are all multiples or fractions of it.
     */
    private int unitSize;
    /**
     * Footer height, 2 × unitSize. The footer holds two slider rows, each half that height.
     */
    private int footerHeight;
    /**
     * Dialog width when dialogMode is 2: 6 × unitSize, but never wider than the screen.
     */
    private float panelWidth;
    /**
     * Width and height the layout was last built for. draw compares the width against it every
     * frame.
     */
    private PVector layoutSize;
    private Uri imageUri;
    private float actionBarHeight;
    /**
     * 0 when the cached picture is a.jpg, 1 when it is a.png, -1 when nothing was cached. setup
     * uses it to find the file to resume from.
     */
    private int cacheType;
    /**
     * Absolute path of the last exported image, read by viewImage, shareImage and the saved
     * dialog.
     */
    private String savedPath;
    /**
     * 1 for portrait, 0 for landscape, stored as "isPortrait" so setup can tell whether a resumed
     * session changed orientation.
     */
    private int orientation;
    private String savedFileName;
    /**
     * Recognises pinch, rotate and long-press in the events passed on in surfaceTouchEvent; these
     * lead to onPinch, onRotate and onLongPress.
     */
    private KetaiGesture gesture;
    /**
     * Node being dragged by the current touch, or -1. It is cleared on each press, unlike
     * selectedIndex, which stays set after release and tells the footer which node to edit.
     */
    private int selectedNode = -1;
    /**
     * Whether this touch moves the selected node's rest position (origin) or its warped target
     * position.
     */
    private boolean draggingOrigin = false;
    private boolean draggingTarget = false;
    /**
     * Direction of the node fade: 1 fades in, -1 fades out.
     */
    private int fadeDirection = 1;
    /**
     * Node opacity driver, stepped by 20 × fadeDirection every frame in drawNodes and allowed to
     * run past 0 and 255. Code that reverses the fade snaps it back into range first, so the
     * reversal shows at once.
     */
    private int fadeAlpha = 255;
    /**
     * Index 0 to 5 into accentPalette and accentColors, stored as "colorSet"; defaults to 4.
     */
    private int colorIndex = 4;
    // Largest pixel area allowed for an exported image
    private long maxPixels = 3072000L;
    /**
     * 1 draws dialogs full width and 2 uses panelWidth. onCreate chooses 2 on screens with a
     * diagonal of 6.5 inches or more.
     */
    private int dialogMode = 1;
    private int largeScreen = 0;
    /**
     * 0 idle, 1 after a press, 2 while pinching. onPinch only starts from 1, and mouseReleased
     * returns 2 to 0.
     */
    private int gestureState = 0;
    /**
     * Scale at which the whole image fits the free area; the lower bound of pinch zoom.
     */
    private float displayScale = 1.0F;
    /**
     * Set by onLongPress: 1 for the edit button, 2 for the grid button, 0 for none. It turns the
     * next release on that button into opening the colour tabs or the cell slider instead of a
     * toggle.
     */
    private int longPressedButton = 0;
    /**
     * Countdown of inline rebuilds after handleButton. Values 1 and then 2 each force a rebuild
     * inside draw, so two frames in a row rebuild before it returns to 0.
     */
    private int delay = 0;
    /**
     * Running sum of all rotate gestures, reset to 0 when a picture is loaded.
     */
    private float rotationAngle = 0.0F;
    /**
     * easeOffsetX, easeOffsetY and easeScale are added to the offsets and scale when drawing and
     * shrink each frame in decayVelocity, so jumps in position or zoom glide into place.
     */
    private float easeOffsetX = 0.0F;
    private float easeOffsetY = 0.0F;
    private float easeScale = 0.0F;
    /**
     * Export countdown: -1 idle, set to 0 by the save dialog, then counted up in draw. exportImage
     * runs on the frame it reaches 1, so at least one frame shows the "Saving..." title first.
     */
    private int exportFrame = -1;
    /**
     * 1 shows the "Add & Remove Nodes" bubble. It is set only while runCount is 3 or less and
     * cleared by the next press.
     */
    private int showHint = -1;
    /**
     * -1 is node mode: nodes can be dragged and the footer edits the selected node. 1 is mesh
     * mode: taps add or remove nodes and the footer edits weight and falloff. The edit button
     * flips the sign.
     */
    private int editMode = -1;
    /**
     * 1 forces the next rebuild in draw to run inline instead of in a task. It is set when
     * showOriginal turns on or off, so the switch shows on the next frame.
     */
    private int syncRebuild = 0;
    private int draggingWeight = -1;
    private int draggingFalloff = -1;
    private int draggingPad = -1;
    /**
     * Node whose sliders the footer shows, or -1; stays set between touches.
     */
    private int selectedIndex = -1;
    /**
     * 1 draws grid lines over the image. The grid button toggles it and it is stored as
     * "showGrid".
     */
    private int showGrid = -1;
    private int draggingCells = -1;
    /**
     * Footer node slider being dragged: 1 the radius row, 2 the angle or twist row, -1 none.
     */
    private int nodeSlider = -1;
    private int showStatusBar = -1;
    private int saveCount = 0;
    private int runCount = 0;
    /**
     * -1 shows the angle slider on the bottom node row and 1 the twist slider; tapping the mode
     * square flips it.
     */
    private int fishOrTwirl = -1;
    private int nearestVertex = -1;
    private int menuHover = -1;
    /**
     * Screen shown: 0 editor, 1 menu, 2 colour tabs, 3 cell slider, 4 save dialog, 5 settings, 6
     * saved dialog.
     */
    private int dialogStep = 1;
    /**
     * pressZone and releaseZone give the region where the touch began and ended: 0 the top bar or
     * dialog panel, 1 the canvas or outside the dialog, 2 the footer. Both are -1 between touches.
     */
    private int pressZone = -1;
    private int releaseZone = -1;
    /**
     * Side grabbed last on the canvas, 0 for the rest point and 1 for the target. Dragging the
     * footer pad moves that same side.
     */
    private int curveSide = 1;
    /**
     * 1 or 2, stored as "hts". Footer pad drags divide finger motion by it, and the settings check
     * mark shows when it is 2.
     */
    private int dragDivisor = 2;
    /**
     * Divisor applied to drag deltas in draw. It equals dragDivisor during a footer pad drag and
     * is reset to 1 on release.
     */
    private int dragMode = 1;
    /**
     * Largest gap in ms between two short releases for the second one to count as a tap.
     */
    private int clickTimeMs = 250;
    private PVector pressPosition = new PVector(0.0F, 0.0F);
    /**
     * Time of the last release that moved less than half a unit. A release counts as a tap only if
     * it comes under clickTimeMs after that time, so the button actions need two quick taps.
     */
    private float releaseTime = 0.0F;
    private int panning = 0;
    /**
     * 0 exports the full image as PNG, 1 a cropped JPG, -1 when no export is pending.
     */
    private int exportMode = -1;
    private int searchRounds = 0;
    /**
     * ARGB ints for the theme; palette refers to this same array.
     */
    private int[] themeColors = {-13684945, -15000805, -15000805, -6714443, -798845};
    /**
     * Six accent choices, one per colour tab; the chosen one is copied into palette[4].
     */
    private int[] accentPalette = {-3238952, -12285185, -8268550, -16738680, -5317, -49920};
    /**
     * Colours for the selected node's dot, ring and link, indexed by colorIndex like
     * accentPalette.
     */
    private int[] accentColors = {-7094315, -53065, -15746, -956928, -9119576, -16731304};

    /**
     * Renders the warped grid into an offscreen buffer at image resolution, shrinking it to fit
     * texture and memory limits. It then saves the buffer into the export folder and shows the
     * saved dialog. computeBounds(0) must run first, because bounds is read and scaled in place
     * here.
     */
    private void exportImage() {
        // Asks for a collection before the large buffer is allocated.
        System.gc();
        float scaleX = 1;
        float scaleY = 1;
        // Neither side of the buffer may exceed this value.
        int GL_MAX_TEXTURE_SIZE = 4096;

        // The longer side is brought down to 4096 and the other follows by the same factor.
        // Example: bounds of 5000 × 3000 give a factor of 0.8192 and a buffer of 4096 × 2457.6.
        if (bounds[1][0] > GL_MAX_TEXTURE_SIZE || bounds[1][1] > GL_MAX_TEXTURE_SIZE) {
            if (bounds[1][0] > bounds[1][1]) {
                scaleY = scaleX = GL_MAX_TEXTURE_SIZE / bounds[1][0];
                // The top-left is scaled too. The translate below is applied after the scale, so a
                // vertex at bounds[0] lands on 0,0 only when both use the same factor.
                bounds[0][0] *= scaleX;
                bounds[0][1] *= scaleY;
                bounds[1][0] *= scaleX;
                bounds[1][1] *= scaleY;
            } else {
                scaleY = scaleX = GL_MAX_TEXTURE_SIZE / bounds[1][1];
                bounds[0][0] *= scaleX;
                bounds[0][1] *= scaleY;
                bounds[1][0] *= scaleX;
                bounds[1][1] *= scaleY;
            }
        }
        // Caps the pixel area at maxPixels while keeping the aspect. Example: 4096 × 2458 is about
        // 10.07 million pixels. With maxPixels 3,072,000 the aspect is 0.6, the new width 2262.7
        // and the new height 1357.6, so every bound is scaled by about 0.552.
        if (maxPixels < bounds[1][0] * bounds[1][1]) {
            float aspectRatio = bounds[1][1] / bounds[1][0];
            float newWidth = sqrt(maxPixels / aspectRatio);
            float newHeight = aspectRatio * newWidth;
            float fitScale = newHeight / bounds[1][1];
            bounds[0][0] *= fitScale;
            bounds[0][1] *= fitScale;
            bounds[1][0] *= fitScale;
            bounds[1][1] *= fitScale;
            // The factor is multiplied into scaleY, so it stacks on any scaling from the
            // texture-size step above. scaleY is the single scale applied to the mesh when it
            // is drawn.
            scaleX = scaleY *= fitScale;
        }
        // The buffer size is rounded from the scaled width and height.
        PGraphics exportGraphics = createGraphics(round(bounds[1][0]), round(bounds[1][1]), P3D);
        exportGraphics.hint(8);
        exportGraphics.hint(4);
        exportGraphics.hint(12);
        exportGraphics.noSmooth();

        exportGraphics.beginDraw();
        // The PNG keeps a transparent surround. For the crop pass the surround is black, so the
        // white mesh drawn below stands out as a mask.
        if (exportMode != 0) {
            exportGraphics.background(0);
        }
        exportGraphics.noStroke();
        exportGraphics.pushMatrix();
        // Shifts the scaled grid so its top-left corner lands on the buffer's origin.
        exportGraphics.translate(-bounds[0][0], -bounds[0][1]);
        exportGraphics.scale(scaleY);
        exportGraphics.textureMode(IMAGE);
        // Each row of cells is one triangle strip. For every column it takes the vertex on this
        // row and the one gridCols + 1 entries later, on the next row.
        for (int j = 0; j < gridRows; ++j) {
            exportGraphics.beginShape(TRIANGLE_STRIP);
            // Crop mode first draws the mesh in plain white, with no texture, as the mask for
            // RectangleFinder.
            if (exportMode == 1) {
                exportGraphics.fill(255);
                for (int k = 0; k <= gridCols; ++k) {
                    exportGraphics.vertex(gridVertices[(gridCols + 1) * j + k][0], gridVertices[(gridCols + 1) * j + k][1]);
                    exportGraphics.vertex(gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][0], gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][1]);
                }
            } else {
                exportGraphics.texture(sourceImage);
                for (int k = 0; k <= gridCols; k++) {
                    // Texture coordinates are in image pixels and use integer division, so with a
                    // width of 1000 and 3 columns they run 0, 333, 666, 1000.
                    exportGraphics.vertex(gridVertices[(gridCols + 1) * j + k][0], gridVertices[(gridCols + 1) * j + k][1], sourceImage.width * k / gridCols, sourceImage.height * j / gridRows);
                    exportGraphics.vertex(gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][0], gridVertices[(gridCols + 1) * j + k + (gridCols + 1)][1], sourceImage.width * k / gridCols, sourceImage.height * (j + 1) / gridRows);
                }
            }
            exportGraphics.endShape();
        }
        exportGraphics.popMatrix();

        exportGraphics.endDraw();

        // Crop pass: find the largest rectangle inside the white mask, then draw the textured mesh
        // again into a buffer of that size.
        if (exportMode == 1) {
            // Keeps the first buffer's offset before bounds is overwritten with the rectangle.
            PVector maskOffset = new PVector(bounds[0][0], bounds[0][1]);

            RectangleFinder finder = new RectangleFinder();
            // The finder's result replaces both rows of bounds. From here, bounds[0] is read as
            // the rectangle's offset inside the mask buffer and bounds[1] as its size.
            arrayCopy(finder.findLargestRectangle(exportGraphics), bounds);
            // The mask buffer is no longer needed, so its renderer cache entry is released before
            // the second buffer is created.
            g.removeCache(exportGraphics);
            System.gc();

            PGraphics croppedGraphics = createGraphics(round(bounds[1][0]), round(bounds[1][1]), P3D);
            croppedGraphics.hint(8);
            croppedGraphics.hint(4);
            croppedGraphics.hint(12);
            croppedGraphics.noSmooth();

            croppedGraphics.beginDraw();

            croppedGraphics.noStroke();
            croppedGraphics.pushMatrix();
            // Combines both shifts, the mesh offset from the first pass and the rectangle offset,
            // so the rectangle's top-left lands at 0,0.
            PVector cropShift = new PVector(-maskOffset.x - bounds[0][0], -maskOffset.y - bounds[0][1]);

            croppedGraphics.translate(cropShift.x, cropShift.y);
            // Same scale as the first pass, so the rectangle found in mask pixels matches this
            // drawing.
            croppedGraphics.scale(scaleY);
            croppedGraphics.textureMode(IMAGE);
            for (int row = 0; row < gridRows; row++) {
                croppedGraphics.beginShape(TRIANGLE_STRIP);
                croppedGraphics.texture(sourceImage);
                for(int col = 0; col <= gridCols; col++) {
                    croppedGraphics.vertex(gridVertices[(gridCols + 1) * row + col][0], gridVertices[(gridCols + 1) * row + col][1], sourceImage.width * col / gridCols, sourceImage.height * row / gridRows);
                    croppedGraphics.vertex(gridVertices[(gridCols + 1) * row + col + (gridCols + 1)][0], gridVertices[(gridCols + 1) * row + col + (gridCols + 1)][1], sourceImage.width * col / gridCols, sourceImage.height * (row + 1) / gridRows);
                }
                croppedGraphics.endShape();
            }
            croppedGraphics.popMatrix();

            croppedGraphics.endDraw();
            // The cropped buffer replaces the full one for saving.
            exportGraphics = croppedGraphics;
        }

        // PNG for the full export, JPG for the cropped one. The date and time fields are not
        // zero-padded.
        if (exportMode == 0) {
            savedFileName = year() + "-" + month() + "-" + day() + "-" + hour() + "-" + minute() + "-" + second() + ".png";
        } else {
            savedFileName = year() + "-" + month() + "-" + day() + "-" + hour() + "-" + minute() + "-" + second() + ".jpg";
        }

        // The folder is made on first use, and savedPath is built from the same location.
        File file = new File(findExternalStorageDir(), "Pictures/Warp Labs");
        if (!file.exists()) {
            file.mkdirs();
        }
        savedPath = file + "/" + savedFileName;
        // PImage.save picks the format from the file extension.
        exportGraphics.save(savedPath);
        saveCount++;

        // saveCount is stored right after each export.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("saveCount", saveCount);
        editor.apply();

        // Hands the new file to MediaScanner.
        new MediaScanner(getContext(), new File(findExternalStorageDir(), "Pictures/Warp Labs/" + savedFileName));

        // Switches to the saved dialog, which shows savedPath.
        dialogStep = 6;

        g.removeCache(exportGraphics);
        System.gc();
        // Clearing exportMode removes the pressed highlight from the save dialog's option.
        exportMode = -1;
    }

    /**
     * Writes the node layout as text so loadData can rebuild it. r0.txt holds one line per node
     * with its rest and target positions; r1.txt holds one line per anchor row with its ten
     * values, all joined by "@". Line i in both files describes the same node. Runs on a
     * background thread from SaveLayoutTask.
     */
    private static void saveLayout() {
        int n = graph.getPointCount();
        String[] positions = new String[n];

        for (int i = 0; i < n; i++) {
            PVector vector1 = graph.getRestPosition(i);
            PVector vector2 = graph.getPosition(i);
            // Example line: "-500.0@-375.0@-480.0@-360.0" is rest x, rest y, target x, target y.
            positions[i] = vector1.x + "@" + vector1.y + "@" + vector2.x + "@" + vector2.y;
        }

        // Values are written in slot order 0 to 9, the order loadData reads them back in.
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

        // Each call overwrites the previous r0.txt and r1.txt.
        String cacheFile = file + "/r0.txt";
        File pointsFile = new File(cacheFile);
        saveStrings(pointsFile, positions);

        String cacheFile2 = file + "/r1.txt";
        File pointsFile2 = new File(cacheFile2);
        saveStrings(pointsFile2, positions2);
    }

    /**
     * Draws the settings panel, six units tall. It has a header with a back button, an Editor
     * section with option rows at 2, 3 and 4 units, and an Application section with one row at 5.5
     * units. Each row has a check mark tinted by its setting.
     */
    private void drawSettings() {
        fill(0, 180);
        rect(0, 0, width, height);

        // The division inside ceil is integer division, so with unitSize 56, 392 / 160 is 2 and
        // the radius is 4.
        int cornerRadius = 2 * ceil(7 * unitSize / 160);

        float panelColor = 255;
        float iconTint = 120;
        float textColor = 93;
        float pressedColor = 220;
        float headerColor = 240;
        float labelColor = 160;

        float pad = unitSize / 8;
        float dialogWidth = panelWidth;

        // Full-width dialog on small screens; see dialogMode.
        if (dialogMode == 1) {
            dialogWidth = width;
        }

        float dialogHeight = unitSize * 6;

        fill(panelColor);

        // A full-width panel has square corners; a narrower one rounds its bottom-right corner.
        if (dialogWidth == width) {
            rect(0, 0, dialogWidth, dialogHeight);
        } else {
            rect(0, 0, dialogWidth, dialogHeight, 0, 0, cornerRadius, 0);
        }

        fill(headerColor);
        rect(0, 0, dialogWidth, unitSize);

        fill(panelColor);
        tint(iconTint);

        // While the press is on the header, the back circle turns accent-coloured and the icon
        // loses its tint.
        if (pressZone == 0 && mouseX < dialogWidth && mouseY < unitSize) {
            fill(accentPalette[colorIndex]);
            noTint();
        }

        ellipse(unitSize / 2, unitSize / 2, 2 * unitSize / 3, 2 * unitSize / 3);
        image(backIcon, unitSize / 2, unitSize / 2);
        noTint();

        fill(240);

        // Highlights the row under the finger. Rows are centred on whole units, so mouseY +
        // unitSize/2 is floored: with unitSize 100 and mouseY 260, the band from 250 to 350 around
        // row 3 is lit.
        if (pressZone == 0 && mouseX < dialogWidth && mouseY > unitSize * 3 / 2 && mouseY < unitSize * 7 / 2) {
            fill(pressedColor);
            rect(0, unitSize * PApplet.floor((mouseY + unitSize / 2) / unitSize) - unitSize / 2, dialogWidth, unitSize);
        }

        textSize(round(unitSize / 4));
        fill(120);
        fill(textColor);
        textAlign(CENTER, CENTER);
        text("Settings", dialogWidth / 2, unitSize / 2);

        textSize(round(unitSize / 6));
        fill(labelColor);
        float textWidth = textWidth("Editor");
        float textWidth2 = textWidth("Application");
        text("Editor", unitSize / 2, unitSize * 5 / 4);
        textAlign(LEFT, CENTER);
        // "Editor" is centred and "Application" left-aligned; the divider lines after them are
        // sized from their text widths.
        text("Application", unitSize / 2 - textWidth / 2, unitSize * 19 / 4);

        fill(240);
        rect(unitSize, unitSize * 5 / 4 - 1, dialogWidth - unitSize - (unitSize / 2 - textWidth / 2), 2);
        rect(unitSize - textWidth + textWidth2, unitSize * 19 / 4 - 1, dialogWidth - 3.0f / 2 * (unitSize - textWidth) - textWidth2, 2);

        textSize(round(unitSize / 4));
        textAlign(LEFT, CENTER);
        fill(textColor);
        text("Move Node Origin", pad * 5, unitSize * 2);
        text("High Touchpad Sensitivity", pad * 5, unitSize * 3);
        fill(pressedColor);
        text("Show Status Bar", pad * 5, unitSize * 11 / 2);
        text("Relative Origin Position", pad * 5, unitSize * 4);

        // Each check icon is tinted with the accent when its setting is on and with the header
        // grey when off. The row at 4 units is always accent.
        textAlign(RIGHT, CENTER);
        fill(accentPalette[colorIndex]);
        tint(accentPalette[colorIndex]);
        image(checkIcon, dialogWidth - unitSize / 2, unitSize * 4);
        tint(headerColor);
        if (dragDivisor == 2) {
            tint(accentPalette[colorIndex]);
        }
        image(checkIcon, dialogWidth - unitSize / 2, unitSize * 3);
        tint(headerColor);
        if (moveNodeOrigin == 1) {
            tint(accentPalette[colorIndex]);
        }
        image(checkIcon, dialogWidth - unitSize / 2, unitSize * 2);
        tint(headerColor);
        if (showStatusBar == 1) {
            tint(accentPalette[colorIndex]);
        }
        image(checkIcon, dialogWidth - unitSize / 2, unitSize * 11 / 2);
        noTint();
    }

    /**
     * Sends the last exported image through the system share chooser; savedPath must point at an
     * existing export. FileProvider turns the path into a content URI under the given authority.
     */
    private void shareImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/*");
        File file = new File(savedPath);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.dravotor.mls.provider", file));
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    /**
     * Draws the dialog shown after an export: a header with the saved path and two rows. "View in
     * Gallery" fills the band from 1 to 2 units and "Share with..." the band from 2 to 3 units,
     * the same bands mouseReleased checks.
     */
    private void drawSavedDialog() {
        fill(0, 180);
        rect(0, 0, width, height);

        int cornerRadius = 2 * ceil(7 * unitSize / 160);

        float panelColor = 255;
        float iconTint = 120;
        float textColor = 93;
        float pressedColor = 220;
        float headerColor = 240;

        float dialogWidth = panelWidth;

        if (dialogMode == 1)  {
            dialogWidth = width;
        }

        float dialogHeight = unitSize * 3;

        fill(panelColor);

        if (dialogWidth == width) {
            rect(0, 0, dialogWidth, dialogHeight);
        } else {
            rect(0, 0, dialogWidth, dialogHeight, 0, 0, cornerRadius, 0);
        }

        fill(headerColor);
        rect(0, 0, dialogWidth, unitSize);

        fill(panelColor);
        tint(iconTint);

        if (pressZone == 0 && mouseX < dialogWidth && mouseY < unitSize) {
            fill(accentPalette[colorIndex]);
            noTint();
        }

        ellipse(unitSize / 2, unitSize / 2, 2 * unitSize / 3, 2 * unitSize / 3);
        image(backIcon, unitSize / 2, unitSize / 2);
        noTint();

        fill(headerColor);

        // Highlights whichever unit-tall row holds the finger; the last row gets the rounded
        // corner that matches the panel.
        if (pressZone == 0 && mouseX < dialogWidth && mouseY > unitSize && mouseY < unitSize * 3) {
            fill(pressedColor);
            if (mouseY < dialogHeight - unitSize)
                rect(0, unitSize * PApplet.floor(mouseY / unitSize), dialogWidth, unitSize);
            else {
                rect(0, unitSize * PApplet.floor(mouseY / unitSize), dialogWidth, unitSize, 0, 0, cornerRadius, 0);
            }
        }

        textAlign(CENTER, CENTER);

        textSize(round(unitSize / 4));
        fill(textColor);
        text("Image Saved", dialogWidth / 2, unitSize / 2);

        textSize(round(unitSize / 8));
        fill(textColor);
        // The saved path is shown in small text, one eighth of unitSize.
        text(savedPath, dialogWidth / 2, unitSize * 4 / 5);

        textSize(round(unitSize / 4));
        textAlign(LEFT, CENTER);
        fill(textColor);
        text("View in Gallery", unitSize, unitSize * 3 / 2);
        text("Share with...", unitSize, unitSize * 5 / 2);

        tint(iconTint);
        image(galleryIcon, unitSize / 2, unitSize * 3 / 2);
        image(shareIcon, unitSize / 2, unitSize * 5 / 2);
        noTint();
    }

    /**
     * Opens the last export in an app that views images.
     */
    private void viewImage() {
        File file = new File(savedPath);
        Uri uri = Uri.fromFile(file);

        // From Android N on, a file URI may not be passed to another app, so a FileProvider
        // content URI with read and write grants is used. Older versions get the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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


    /**
     * Builds the mesh-mode footer as one group shape. Children are added in a fixed order that
     * mousePressed and mouseReleased rely on when recolouring by index: 1 is the weight row, 2 the
     * falloff row, and 7 and 8 the inner squares of the default markers.
     */
    private void buildMeshFooter(){
        meshFooterShape = createShape(GROUP);

        float pad = unitSize/8;
        // trackLength equals the track length used in drawControls, so the markers below sit where
        // the knobs are at the default values.
        float footerCenter = (width - footerHeight/2);
        float trackLength = footerCenter - pad/2 - pad*3;
        // Weight 1 on a 0 to 2 track is halfway along.
        float weightMarkX = pad/2 + footerHeight/2 + trackLength/2;
        // Falloff 2 on a 1 to 4 track is a third of the way along.
        float falloffMarkX   = pad/2 + footerHeight/2 + trackLength/3;

        int cornerRadius = ceil(3 * unitSize/160)*2;

        // createShape captures the fill in effect when it is called, so each fill here colours the
        // shapes created after it.
        fill(palette[2]);
        PShape background = createShape(RECT, 0, height-footerHeight, width, footerHeight);
        fill(33);
        // Two rounded rows, each half the footer height less padding: weight on top, falloff
        // below.
        PShape weightRow = createShape(RECT, pad, height-footerHeight + pad, width-pad*2, footerHeight/2 - pad*3/2, cornerRadius);
        PShape falloffRow = createShape(RECT, pad, height-footerHeight/2 + pad/2, width-pad*2, footerHeight/2 - pad*3/2, cornerRadius);

        // Footer controls
        fill(80);
        // Thin tracks, a third of iconSize tall, centred in each row.
        PShape weightTrack = createShape(RECT, footerHeight/2 + pad/2,
                height -footerHeight*3/4 + pad/4 - iconSize/6,
                width-footerHeight/2 - pad/2 - pad*3, iconSize/3);
        PShape falloffTrack = createShape(RECT, footerHeight/2 + pad/2,
                height -footerHeight/4 - pad/4 - iconSize/6,
                width-footerHeight/2 - pad/2 - pad*3, iconSize/3);

        // Default-value markers: a full iconSize square with a smaller square inside.
        PShape weightMark = createShape( RECT, weightMarkX-iconSize/2,
                height -footerHeight*3/4 + pad/4 - iconSize/2,
                iconSize, iconSize);
        PShape falloffMark = createShape(RECT, falloffMarkX-iconSize/2,
                height -footerHeight/4 - pad/4 - iconSize/2,
                iconSize, iconSize);
        fill(33);
        PShape weightMarkInner = createShape(RECT, weightMarkX-iconSize/6,
                height -footerHeight*3/4 + pad/4 - iconSize/6,
                iconSize/3, iconSize/3);
        PShape falloffMarkInner = createShape(RECT, falloffMarkX-iconSize/6,
                height -footerHeight/4 - pad/4 - iconSize/6,
                iconSize/3, iconSize/3);

        fill(22);
        // Two-pixel line along the footer's top edge.
        PShape divider = createShape(RECT, 0, height-footerHeight-1, width, 2);

        meshFooterShape.addChild(background);
        meshFooterShape.addChild(weightRow);
        meshFooterShape.addChild(falloffRow);
        meshFooterShape.addChild(weightTrack);
        meshFooterShape.addChild(falloffTrack);

        meshFooterShape.addChild(weightMark);
        meshFooterShape.addChild(falloffMark);
        meshFooterShape.addChild(weightMarkInner);
        meshFooterShape.addChild(falloffMarkInner);

        meshFooterShape.addChild(divider);
    }

    /**
     * Draws the loupe used in mesh mode. The warped image and node marks are rendered at twice the
     * canvas scale into magnifier, and that buffer is textured onto a circle near the finger, with
     * a ring and knob on top.
     */
    private void drawMagnifier(){
        float toolSize = unitSize;
        // Distance from the finger to the lens centre.
        float toolDist = unitSize*3f/2;

        // magnifier has its own matrix and style, separate from the main canvas.
        magnifier.beginDraw();
        magnifier.background(palette[0]);
        magnifier.pushMatrix();
        // The magnifier is drawn at twice the scale, and this shift puts the point under the touch
        // at its centre, so the magnifier shows the area around the finger.
        magnifier.translate(offsetX*2 + magnifier.width/2 - mouseX*2, offsetY*2 + magnifier.height/2 - mouseY*2);

        magnifier.noStroke();
        magnifier.textureMode(IMAGE);

        // Draw the source image textured onto the warped grid
        if (sourceImage != null) {
            int cols = gridCols;
            for (int j = 0; j < gridRows; j++) {
                magnifier.beginShape(TRIANGLE_STRIP);
                magnifier.texture(sourceImage);
                for (int i = 0; i <= cols; i++) {
                    // Vertex on the current row
                    magnifier.vertex(
                            gridVertices[j * (cols + 1) + i][0] * scale * 2,
                            gridVertices[j * (cols + 1) + i][1] * scale * 2,
                            i * sourceImage.width / cols,
                            j * sourceImage.height / gridRows
                    );
                    // Vertex on the next row
                    magnifier.vertex(
                            gridVertices[(j + 1) * (cols + 1) + i][0] * scale * 2,
                            gridVertices[(j + 1) * (cols + 1) + i][1] * scale * 2,
                            i * sourceImage.width / cols,
                            (j + 1) * sourceImage.height / gridRows
                    );
                }
                magnifier.endShape();
            }
        }

        magnifier.pushStyle();
        // Every node is marked with editNodeImage at its warped position. Only the position is
        // doubled; the mark keeps its pixel size.
        for (int i = 0; i < graph.getPointCount(); i++) {
            PVector point = graph.getPosition(i);

            magnifier.pushMatrix();
            magnifier.translate(point.x * scale * 2, point.y * scale * 2);

            magnifier.image(editNodeImage, -editNodeImage.width/2, -editNodeImage.height/2);

            magnifier.popMatrix();
        }
        magnifier.popStyle();

        magnifier.popMatrix();
        magnifier.endDraw();

        pushMatrix();
        // Magnifier follows the touch as a circle, otherwise it is parked off screen
        int sides;
        if (mousePressed && mouseY > unitSize && mouseY < height-footerHeight) {
            // The lens sits toolDist above the finger unless that would push it into the top bar,
            // in which case it goes below. Example with unitSize 100: toolSize is 100 and toolDist
            // 150, so at mouseY 400 the lens centre is at 250, while at mouseY 300 it moves to
            // 450.
            translate(mouseX, (mouseY > unitSize + toolSize + toolDist) ? mouseY-toolDist:mouseY+toolDist);
            sides = 24;
        } else {
            // Off screen, the shape is cut to three sides.
            translate(-toolSize, -toolSize);
            sides = 3;
        }

        beginShape();
        textureMode(IMAGE);
        texture(magnifier);
        for (int i = 0; i < sides; i++) {
            float theta = i * (TWO_PI/sides);
            float x = cos(theta)*toolSize;
            float y = sin(theta)*toolSize;
            // Texture coordinates are offset by half the magnifier size, so the circle's centre
            // samples the magnifier's centre, which is the point under the touch.
            vertex(x, y, (x + magnifier.width/2), (y + magnifier.height/2));
        }
        endShape(CLOSE);
        beginShape();
        textureMode(IMAGE);
        // The ring is textured from ringIcon, whose circle has a diameter of 2 × unitSize; the
        // polygon is unitSize/24 larger than the lens.
        texture(ringIcon);
        for (int i = 0; i < sides; i++) {
            float theta = i * (TWO_PI/sides);
            float x = cos(theta)*(toolSize + unitSize/24);
            float y = sin(theta)*(toolSize + unitSize/24);
            vertex(x, y, (x + ringIcon.width/2), (y + ringIcon.height/2));
        }
        endShape(CLOSE);
        // knobIcon is drawn from the translated origin, so its top-left corner sits at the lens
        // centre.
        image(knobIcon, 0, 0);

        popMatrix();
    }

    /* ----------------------------------
        Loading
    ---------------------------------- */

    private int readRotation(Uri uri) {
        // Reads the EXIF orientation of the image behind uri and returns the clockwise rotation in
        // degrees: 0, 90, 180 or 270. The stream is closed by try-with-resources.
        try (InputStream inputStream = getActivity().getContentResolver().openInputStream(uri)) {
            ExifInterface reader = new ExifInterface(inputStream);
            // A missing tag reads as 1, which maps to 0.
            int orientation =  reader.getAttributeInt("Orientation", 1);
            int rotation = 0;

            // EXIF orientation values mapped to clockwise rotation
            switch (orientation) {
                // Values 5, 4 and 7 also carry a mirror; only their rotation part is used here.
                case 6:
                case 5:
                    rotation = 90;
                    break;
                case 3:
                case 4:
                    rotation = 180;
                    break;
                case 8:
                case 7:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }

            return  rotation;
        } catch(IOException e){
            // An unreadable stream counts as no rotation.
            return 0;
        }
    }

    /**
     * Decodes the picture at the URI small enough to fit a pixel budget based on device memory and
     * the 4096 texture limit, then rotates it. It decodes twice: once for the size only, then
     * again with a power-of-two inSampleSize. maxPixels is replaced by the budget, which
     * exportImage later uses as well. Returns null on IOException.
     */
    private Bitmap loadScaledBitmap(Uri imageUri, int rotation) {
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            // Releases the renderer cache of the picture about to be replaced.
            g.removeCache(sourceImage);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // Pick a pixel budget from the reported memory size
            int totalMemory = round(readTotalMemory()/1000000L);
            // readTotalMemory gives bytes, so totalMemory is in millions of bytes, and each 512 of
            // those is one step. Example: 3000 gives 5.86, rounded to 6, which selects 4096 × 4096
            // pixels; 2000 gives 3.9, rounded to 4, which selects 9,216,000.
            float stepMemory = totalMemory/512f;
            int maxMemory = round(stepMemory);
            // A failed memory read returns -1, which becomes 0 and is raised to step 1, the
            // smallest budget.
            maxMemory = constrain(maxMemory, 1, 6);
            switch(maxMemory){
                case 1:
                    maxPixels = 3072L*1000L;
                    break;
                case 2:
                    maxPixels = 6144L*1000L;
                    break;
                case 3:
                    maxPixels = 9216L*1000L;
                    break;
                case 4:
                    maxPixels = 9216L*1000L;
                    break;
                case 5:
                    maxPixels = 12288L*1000L;
                    break;
                case 6:
                    maxPixels = 4096L*4096L;
                    break;
            }

            int scaleStep = 1;
            int scaleSize = 1;

            // Double the sample size until the image fits the pixel budget
            if(imageWidth * imageHeight > maxPixels) {
                // Each pass doubles the sample size and adds one more pass while the shrunk area
                // is still over budget. Example: 8000 × 6000 with a budget of 3,072,000. Size 2
                // leaves 12,000,000, so another pass runs; size 4 leaves 3,000,000 and the loop
                // ends.
                for (int i=0;i<scaleStep;i++){
                    scaleSize = scaleSize*2;
                    if(imageWidth * imageHeight/(scaleSize*scaleSize) > maxPixels) scaleStep++;
                }
            }

            // Keep both sides within the 4096 pixel texture limit
            for (int i=0;i<scaleStep;i++){
                // Continues from the same scaleStep and doubles again while either side would
                // exceed 4096. Example: 10000 × 1000 under the largest budget starts at 1, then
                // goes to 2 (5000 is still too wide), then to 4 (2500 fits).
                if(imageWidth/scaleSize > 4096 || imageHeight/scaleSize > 4096) {
                    scaleSize = scaleSize*2;
                    scaleStep++;
                }
            }

            // The first stream was consumed by the bounds pass, so a fresh one is opened for the
            // real decode.
            inputStream.close();
            BitmapFactory.Options selectedOptions = new BitmapFactory.Options();
            // The sample sizes here are always powers of two; the decoder divides each side by it.
            selectedOptions.inSampleSize = scaleSize;

            inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, selectedOptions);
            inputStream.close();

            if(rotation > 0){
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Rotates with filtering into a new bitmap; its width and height swap for 90 and
                // 270.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            return bitmap;

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Searches for an unwarped image-space point whose warped position lies within 0.4 of
     * targetPoint. It starts from the grid vertex whose warped position is nearest, then refines
     * with a shrinking diagonal search for up to 23 rounds. The round count is left in
     * searchRounds, which is -1 when the first guess was already close enough.
     */
    private PVector findNearestPoint(PVector targetPoint) {
        float minDistance = 1e9f;

        // Check existing vertices in the grid
        nearestVertex = -1;
        // Linear scan over every warped vertex; nearestVertex keeps the closest.
        for (int i = 0; i < gridVertices.length; i++) {
            float distance = dist(targetPoint.x, targetPoint.y, gridVertices[i][0], gridVertices[i][1]);
            if (distance < minDistance) {
                minDistance = distance;
                nearestVertex = i;
            }
        }

        // Convert vertex index to grid coordinates
        int gridX = nearestVertex % (gridCols + 1);
        // Example with gridCols 3: vertex 9 is column 9 % 4 = 1 and row 2.
        int gridY = floor(nearestVertex / (gridCols + 1));

        // Unwarped position of that vertex, using the integer cell size width / gridCols.
        float testX = (-sourceImage.width/2) + (sourceImage.width/gridCols)*gridX;
        float testY = (-sourceImage.height/2) + (sourceImage.height/gridRows)*gridY;

        PVector testPoint = graph.warpPoint(testX, testY);

        float distance = dist(testPoint.x, testPoint.y, targetPoint.x, targetPoint.y);

        // 0.4 is measured in image units.
        if (distance < 0.4f) {
            searchRounds = -1;
            return new PVector(testX, testY);

        } else {
            float closestDistance = 1e6f;
            searchRounds = 0;

            PVector candidate = new PVector(testX, testY);
            PVector warpedCandidate = graph.warp(candidate);
            float stepX = sourceImage.width / gridCols;
            float stepY = sourceImage.height/ gridRows;

            float nudgeX = 0;
            float nudgeY = 0;

            float refinement = 1.0f;

            // Refine the unwarped position by halving the search step each round
            while (dist(warpedCandidate.x, warpedCandidate.y, targetPoint.x, targetPoint.y) > 0.4f && searchRounds < 23) {

                for (int j = -1; j < 2; j += 2) {
                    for (int i = -1; i < 2; i += 2) {
                        // Probes the four diagonal neighbours at half a cell divided by
                        // refinement, but never less than 1 unit away.
                        float probeX = candidate.x + constrain(stepX/2/refinement, 1, stepX) * i;
                        float probeY = candidate.y + constrain(stepY/2/refinement, 1, stepY) * j;

                        warpedCandidate = graph.warpPoint(probeX, probeY);

                        float newDistance = dist(targetPoint.x, targetPoint.y, warpedCandidate.x, warpedCandidate.y);
                        // The best probe is remembered as a point halfway towards it, a quarter
                        // cell divided by refinement. closestDistance carries over between rounds.
                        if (newDistance <= closestDistance) {
                            nudgeX = candidate.x + constrain(stepX/4/refinement, 1, stepX) * i;
                            nudgeY = candidate.y + constrain(stepY/4/refinement, 1, stepY) * j;
                            closestDistance = newDistance;
                        }
                    }
                }
                // Moves to the best point found, then halves the step for the next round. With
                // stepX 100, round one probes 50 away and moves 25; round two probes 25 away and
                // moves 12.5; and so on.
                candidate.set(nudgeX, nudgeY);
                warpedCandidate = graph.warp(candidate);
                refinement = refinement*2;
                searchRounds += 1;
            }
            return candidate;
        }
    }

    /**
     * Returns the displacement that one anchor applies to a point given relative to its centre.
     * distortionType 0 is the sphere term, 1 the twist, 2 both; any other value returns zero.
     * maxSkew scales the result. innerRadius is compared with the squared distance, so it must be
     * a squared radius, while radius is a plain length.
     */
    public static PVector distort(PVector inputPoint, float radius, float innerRadius, float gridLim, float innerSkew, float maxSkew, int distortionType) {
        float distortX = inputPoint.x;
        float distortY = inputPoint.y;
        // Squared length; a square root is taken only when the point is affected.
        float distance = distortX * distortX + distortY * distortY;

        PVector skew;

        // Points outside the inner radius or at the centre are left unchanged
        if (distance >= innerRadius || distance <= 1) {
            // Points within 1 unit of the centre, or at or beyond innerRadius, are not moved.
            skew = new PVector();

        } else {
            // rotate changes inputPoint itself, so the caller's vector comes back turned by
            // angleOffset.
            inputPoint.rotate(angleOffset);
            distance = sqrt(distance);

            switch (distortionType) {
                case 0:
                    skew = new PVector();
                    // Capped inner sphere distortion
                    float skewFactor = exp(gridLim);
                    // The factor falls to zero at distance == radius: there e^L/(e^L - 1) · (1 -
                    // e^-L) is 1, and 1 × 0.75 - 0.75 = 0. Near the centre it tends to 0.75 · L ·
                    // e^L/(e^L - 1) - 0.75, about 0.44 for L = 1.
                    skewFactor = (skewFactor / (skewFactor - 1))
                            * radius
                            * (1 - exp(-distance * (gridLim / radius)))
                            / distance
                            * 0.75f - 0.75f;

                    skew.set(inputPoint.x * skewFactor * maxSkew,inputPoint.y * skewFactor * maxSkew);
                    break;
                case 1:
                    skew = new PVector();
                    // Spiral distortion (innerSkew as twist)
                    float twistAngle = atan2(inputPoint.y, inputPoint.x) + innerSkew * (radius - distance) / radius;
                    // The point is turned by innerSkew at the centre, falling linearly to no turn
                    // at the radius. The skew is the turned point minus the original.
                    skew.set((cos(twistAngle)*distance - inputPoint.x) * maxSkew, (sin(twistAngle)*distance - inputPoint.y)*maxSkew);
                    break;
                case 2:
                    // Spiral + Inner sphere (combines both effects)
                    float twistAngle2 = atan2(inputPoint.y, inputPoint.x) + innerSkew * (radius - distance) / radius;
                    float distortedDistance = exp(gridLim);
                    // This ends in + 0.25 rather than - 0.75, so it is a length multiplier that is
                    // exactly 1 at the radius. The point is turned and scaled, then the original
                    // is subtracted.
                    distortedDistance = (distortedDistance / (distortedDistance - 1))
                            * radius
                            * (1 - exp(-distance * (gridLim / radius))) / distance
                            * 0.75f + 0.25f;
                    skew = new PVector((cos(twistAngle2)*distance*distortedDistance - inputPoint.x)*maxSkew,
                            (sin(twistAngle2)*distance*distortedDistance - inputPoint.y)*maxSkew
                    );
                    break;
                default:
                    skew = new PVector();
                    break;
            }
        }
        return skew;
    }

    /**
     * Draws the warped grid as lines: one polyline per row of vertices and one per column.
     */
    private void drawGrid() {
        // The grid is also forced on while the cell slider page (dialogStep 3) is open.
        if (showGrid == 1 || dialogStep == 3) {
            pushMatrix();
            // At z -80 the lines sit in front of the image, which drawTexturedGrid places at z
            // -100.
            translate(0, 0, -80);

            noFill();
            // Inside the scaled matrix, 1/scale keeps lines one screen pixel wide.
            strokeWeight(1f/scale);
            stroke(255, 160f);

            stroke(accentPalette[colorIndex], 160);
            // While a node's target is dragged, the grid is drawn more transparent (alpha 100
            // instead of 160).
            if (draggingTarget) {
                stroke(255, 100f);
                stroke(accentPalette[colorIndex], 100);
            }

            for (int j = 0; j <= gridRows; j++) {
                beginShape();
                for (int i = 0; i <= gridCols; i++) {
                    vertex(gridVertices[j * (gridCols + 1) + i][0], gridVertices[j * (gridCols + 1) + i][1]);
                }
                endShape();
            }

            for (int i = 0; i <= gridCols; i++) {
                beginShape();
                for (int j = 0; j <= gridRows; j++) {
                    vertex(gridVertices[j * (gridCols + 1) + i][0], gridVertices[j * (gridCols + 1) + i][1]);
                }
                endShape();
            }
            noStroke();

            popMatrix();
        }
    }

    /**
     * Returns a - b wrapped into the range -π to π, the shortest signed turn. Example: a = 0.1 and
     * b = 6.2 gives 0.183; swapping them gives -0.183.
     */
    public static float angleDiff(float a, float b){
        // Java % keeps the sign of its left side, so TWO_PI is added and % applied again to land
        // in [0, TWO_PI).
        a = ((a % TWO_PI) + TWO_PI) % TWO_PI;
        b = ((b % TWO_PI) + TWO_PI) % TWO_PI;

        if (b > a) {
            float forward = b-a;
            float backward = a+TWO_PI-b;

            // When both ways round are equal, this branch returns -π and the other branch +π.
            return forward<=backward ? -forward:backward;
        } else {
            float forward = a-b;
            float backward = b+TWO_PI-a;

            return forward<=backward ? forward:-backward;
        }
    }
    /**
     * Weighted circular mean: each angle becomes a unit vector scaled by its weight, and the angle
     * of their sum is returned. weights needs at least as many entries as angles. Example: 350°
     * and 10° with equal weights average to 0°, not 180°. Opposite angles of equal weight cancel,
     * and atan2(0, 0) gives 0.
     */
    public static float meanAngle(ArrayList<Float> angles, float[] weights){
        PVector velocityVector = new PVector();

        for (int i = 0; i < angles.size(); i++) {
            PVector w = new PVector(cos(angles.get(i)), sin(angles.get(i)));
            w.mult(weights[i]);

            velocityVector.add(w);
        }
        return atan2(velocityVector.y, velocityVector.x);
    }

    // Draws the icon shape into an offscreen buffer.
    private void buildSaveOptionImage(int bufferWidth, int bufferHeight) {

            // Coordinates are int products divided by 512, which truncate toward zero: bufferWidth
            // 196 makes outline1 = -196 × 215 / 512 = -82. Vertical coordinates also scale with
            // bufferWidth, not bufferHeight.
            PGraphics shapeBuffer = createGraphics(bufferWidth, bufferHeight, "processing.core.PGraphicsAndroid2D");
            shapeBuffer.smooth(8);
            shapeBuffer.beginDraw();
            shapeBuffer.pushMatrix();
            // Centred, then pushed down by 10/384 of the height.
            shapeBuffer.translate(bufferWidth / 2, bufferHeight / 2 + 10 * bufferHeight / 384);
            shapeBuffer.strokeWeight(bufferWidth / 128);
            shapeBuffer.stroke(0x5d, 255);
            shapeBuffer.strokeCap(ROUND);
            shapeBuffer.strokeJoin(ROUND);
            shapeBuffer.noStroke();
            shapeBuffer.noFill();

            // Translucent black fill for the face of the shape.
            shapeBuffer.fill(0, 50);

            // One polygon that runs over the outline points and then back through the inner
            // points. It reuses the same variables, so shared corners match exactly.
            shapeBuffer.beginShape();

            float outline1 = -bufferWidth * 215 / 512, outline2 = -bufferWidth * 157 / 512;
            shapeBuffer.vertex(outline1, outline2);

            float outline3 = -bufferWidth * 149 / 512, outline4 = -bufferWidth * 163 / 512;
            shapeBuffer.vertex(outline3, outline4);

            float outline5 = -bufferWidth * 82 / 512, outline6 = -bufferWidth * 167 / 512;
            shapeBuffer.vertex(outline5, outline6);

            float outline7 = -bufferWidth * 18 / 512, outline8 = -bufferWidth * 170 / 512;
            shapeBuffer.vertex(outline7, outline8);

            float outline9 = bufferWidth * 45 / 512, outline10 = -bufferWidth * 175 / 512;
            shapeBuffer.vertex(outline9, outline10);

            float outline11 = bufferWidth * 108 / 512, outline12 = -bufferWidth * 181 / 512;
            shapeBuffer.vertex(outline11, outline12);

            float outline13 = bufferWidth * 174 / 512, outline14 = -bufferWidth * 189 / 512;
            shapeBuffer.vertex(outline13, outline14);

            float outline15 = bufferWidth * 183 / 512, outline16 = -bufferWidth * 126 / 512;
            shapeBuffer.vertex(outline15, outline16);

            float outline17 = bufferWidth * 117 / 512, outline18 = -bufferWidth * 118 / 512;
            shapeBuffer.vertex(outline17, outline18);

            float outline19 = bufferWidth * 53 / 512, outline20 = -bufferWidth * 112 / 512;
            shapeBuffer.vertex(outline19, outline20);

            float outline21 = -bufferWidth * 11 / 512, outline22 = -bufferWidth * 109 / 512;
            shapeBuffer.vertex(outline21, outline22);

            float outline23 = -bufferWidth * 75 / 512, outline24 = -bufferWidth * 107 / 512;
            shapeBuffer.vertex(outline23, outline24);

            float outline25 = -bufferWidth * 141 / 512, outline26 = -bufferWidth * 103 / 512;
            shapeBuffer.vertex(outline25, outline26);

            float outline27 = -bufferWidth * 208 / 512, outline28 = -bufferWidth * 96 / 512;
            shapeBuffer.vertex(outline27, outline28);

            float outline29 = -bufferWidth * 197 / 512, outline30 = -bufferWidth * 37 / 512;
            shapeBuffer.vertex(outline29, outline30);

            float outline31 = -bufferWidth * 131 / 512, outline32 = -bufferWidth * 43 / 512;
            shapeBuffer.vertex(outline31, outline32);

            float outline33 = -bufferWidth * 68 / 512, outline34 = -bufferWidth * 45 / 512;
            shapeBuffer.vertex(outline33, outline34);

            float outline35 = -bufferWidth * 3 / 512, outline36 = -bufferWidth * 47 / 512;
            shapeBuffer.vertex(outline35, outline36);

            float outline37 = bufferWidth * 62 / 512;
            shapeBuffer.vertex(outline37, outline36);

            float outline38 = bufferWidth * 128 / 512, outline39 = -bufferWidth * 50 / 512;
            shapeBuffer.vertex(outline38, outline39);

            float outline40 = bufferWidth * 196 / 512, outline41 = -bufferWidth * 55 / 512;
            shapeBuffer.vertex(outline40, outline41);

            float outline42 = bufferWidth * 208 / 512, outline43 = bufferWidth * 22 / 512;
            shapeBuffer.vertex(outline42, outline43);

            float outline44 = bufferWidth * 138 / 512;
            shapeBuffer.vertex(outline44, outline43);

            float outline45 = bufferWidth * 69 / 512, outline46 = bufferWidth * 19 / 512;
            shapeBuffer.vertex(outline45, outline46);

            float outline47 = bufferWidth * 4 / 512, outline48 = bufferWidth * 16 / 512;
            shapeBuffer.vertex(outline47, outline48);

            float outline49 = -bufferWidth * 59 / 512, outline50 = bufferWidth * 15 / 512;
            shapeBuffer.vertex(outline49, outline50);

            float outline51 = -bufferWidth * 120 / 512, outline52 = bufferWidth * 17 / 512;
            shapeBuffer.vertex(outline51, outline52);

            float outline53 = -bufferWidth * 183 / 512, outline54 = bufferWidth * 20 / 512;
            shapeBuffer.vertex(outline53, outline54);

            float outline55 = bufferWidth * 74 / 512;
            shapeBuffer.vertex(outline8, outline55);

            float outline56 = bufferWidth * 72 / 512;
            shapeBuffer.vertex(outline22, outline56);

            float outline57 = -bufferWidth * 51 / 512;
            shapeBuffer.vertex(outline57, outline55);

            float outline58 = bufferWidth * 9 / 512, outline59 = bufferWidth * 78 / 512;
            shapeBuffer.vertex(outline58, outline59);

            float outline60 = bufferWidth * 86 / 512;
            shapeBuffer.vertex(outline55, outline60);

            float outline61 = bufferWidth * 143 / 512, outline62 = bufferWidth * 95 / 512;
            shapeBuffer.vertex(outline61, outline62);

            float outline63 = bufferWidth * 215 / 512, outline64 = bufferWidth * 98 / 512;
            shapeBuffer.vertex(outline63, outline64);

            float outline65 = bufferWidth * 216 / 512, outline66 = bufferWidth * 167 / 512;
            shapeBuffer.vertex(outline65, outline66);

            float outline67 = bufferWidth * 145 / 512, outline68 = bufferWidth * 163 / 512;
            shapeBuffer.vertex(outline67, outline68);

            float outline69 = bufferWidth * 76 / 512, outline70 = bufferWidth * 152 / 512;
            shapeBuffer.vertex(outline69, outline70);

            float outline71 = bufferWidth * 13 / 512, outline72 = bufferWidth * 140 / 512;
            shapeBuffer.vertex(outline71, outline72);

            float outline73 = bufferWidth * 132 / 512;
            shapeBuffer.vertex(outline34, outline73);

            float outline74 = -bufferWidth * 102 / 512;
            shapeBuffer.vertex(outline74, outline38);

            float outline75 = bufferWidth * 130 / 512;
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

            // Second pass over the outer points only, closed.
            shapeBuffer.strokeWeight(bufferWidth / 64);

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

            // The save dialog draws this image at the centre of both option cards.
            saveOptionImage = shapeBuffer;

    }


    /**
     * Keeps anchorPoints in step with graph. anchorMode -1 drops row selectedNode after a node is
     * removed, and 1 appends a row at worldPos after one is added; any other mode changes nothing.
     * mouseReleased calls it right after the matching graph change, with the same index.
     */
    private void updateAnchors(int anchorMode, PVector worldPos) {
        switch(anchorMode) {
            case -1:

                // removing the selected anchor
                float[][] fewerAnchors = new float[anchorPoints.length - 1][10];
                // Counter m becomes 1 once row reaches selectedNode, so every later row is read
                // one slot further on and the selected row is skipped. selectedNode must be a
                // valid index, and anchorPoints must hold at least one row, or the new array size
                // goes negative.
                for (int row = 0, m = 0; row < anchorPoints.length - 1; row++) {
                    if (row == selectedNode) m++;

                    fewerAnchors[row][0] = anchorPoints[row+m][0];
                    fewerAnchors[row][1] = anchorPoints[row+m][1];
                    fewerAnchors[row][2] = anchorPoints[row+m][2];
                    fewerAnchors[row][3] = anchorPoints[row+m][3];
                    fewerAnchors[row][4] = anchorPoints[row+m][4];
                    fewerAnchors[row][5] = anchorPoints[row+m][5];
                    fewerAnchors[row][6] = anchorPoints[row+m][6];
                    fewerAnchors[row][7] = anchorPoints[row+m][7];
                    fewerAnchors[row][8] = anchorPoints[row+m][8];
                    fewerAnchors[row][9] = anchorPoints[row+m][9];
                }
                // The new array replaces anchorPoints, and arrayCopy fills it with the row arrays
                // of fewerAnchors.
                anchorPoints = new float[fewerAnchors.length][10];
                PApplet.arrayCopy(fewerAnchors, anchorPoints);



                break;
            case 1:

                //adding
                float[][] moreAnchors = new float[anchorPoints.length + 1][10];
                for (int row = 0; row < anchorPoints.length; row++) {
                    moreAnchors[row][0] = anchorPoints[row][0];
                    moreAnchors[row][1] = anchorPoints[row][1];
                    moreAnchors[row][2] = anchorPoints[row][2];
                    moreAnchors[row][3] = anchorPoints[row][3];
                    moreAnchors[row][4] = anchorPoints[row][4];
                    moreAnchors[row][5] = anchorPoints[row][5];
                    moreAnchors[row][6] = anchorPoints[row][6];
                    moreAnchors[row][7] = anchorPoints[row][7];
                    moreAnchors[row][8] = anchorPoints[row][8];
                    moreAnchors[row][9] = anchorPoints[row][9];
                }
                // The new row starts at the tapped point with zero radius, angle and twist; slot 9
                // at -1 marks no transform.
                moreAnchors[anchorPoints.length][0] = worldPos.x;
                moreAnchors[anchorPoints.length][1] = worldPos.y;
                moreAnchors[anchorPoints.length][2] = 0;
                moreAnchors[anchorPoints.length][3] = 0;
                moreAnchors[anchorPoints.length][4] = 0;
                moreAnchors[anchorPoints.length][5] = 0;
                moreAnchors[anchorPoints.length][6] = 0;
                moreAnchors[anchorPoints.length][7] = 0;
                moreAnchors[anchorPoints.length][8] = 0;
                moreAnchors[anchorPoints.length][9] = -1.0f;
                anchorPoints = new float[moreAnchors.length][10];
                PApplet.arrayCopy(moreAnchors, anchorPoints);
                break;
        }
    }

    /**
     * Loads a picture handed to the app through EXTRA_STREAM and starts a fresh session. It
     * creates a new mesh with four corner nodes, default weight and falloff, a fit-to-screen view
     * and a new grid, then starts the rebuild, layout save and image cache tasks. It does nothing
     * when the intent carries no stream, and its steps closely follow onActivityResult.
     */
    private void loadSharedImage(Intent i) {
        Uri newUri = i.getParcelableExtra(Intent.EXTRA_STREAM);

        if (newUri != null) {


            imageUri = newUri;

            int rotation = readRotation(newUri);
            Bitmap srcImg = loadScaledBitmap(imageUri, rotation);

            // MimeTypeMap maps image/jpeg to "jpg"; an unknown type falls back to "png".
            String newExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContext().getContentResolver().getType(imageUri));

            if (newExtension == null) {
                newExtension = "png";
            }
            imageExtension = newExtension;


            // JPEGs have no alpha, so an RGB image is enough; every other type keeps alpha in
            // ARGB. cacheType records which cache file saveImage will write.
            if (imageExtension.equals("jpg")) {
                sourceImage = createImage(srcImg.getWidth(), srcImg.getHeight(), RGB);
                cacheType = 0;
            } else {
                sourceImage = createImage(srcImg.getWidth(), srcImg.getHeight(), ARGB);
                cacheType = 1;
            }

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cacheType", cacheType).apply();

            sourceImage.loadPixels();
            // Bitmap and PImage both store one ARGB int per pixel, row by row, so the pixels copy
            // straight across.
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

            // A new mesh drops every node of the previous picture.
            graph = new WarpMesh();


            final float availableWidth = width - margin;
            final float availableHeight = height - unitSize - footerHeight - margin;
            // Fits the image inside the free area, which is the screen minus the top bar, the
            // footer and the margin. The fit is width-limited when the area is relatively taller
            // than the image.
            if ((availableHeight / availableWidth) >= (sourceImage.height / (float) sourceImage.width)) {
                scale = availableWidth / sourceImage.width;
                displayScale = scale;
            } else {
                scale = availableHeight / sourceImage.height ;
                displayScale = scale;
            }
            // Centre of the band between the top bar and the footer.
            offsetX = (width / 2);
            offsetY = ((height - unitSize - footerHeight) / 2) + unitSize;


            // Saved so setup can restore the view when the session resumes.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();


            cellCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
            // Slider knob position for cellCount on a track from unitSize + unitSize/8 to width -
            // unitSize - unitSize/8.
            sliderX = (round(map(cellCount, 3, 3600, unitSize + (unitSize / 8), width - unitSize - (unitSize / 8))));


            initSampleGrid(cellCount);


            fishOrTwirl = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", fishOrTwirl).apply();
            showGrid = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", showGrid).apply();

            // Defaults for a new picture, pushed into the mesh.
            weightPower = 1.0f;
            falloff = 2.0f;
            graph.setWeightPower(weightPower);
            graph.setFalloff(falloff);


            // Four corner anchors, clockwise from top-left, in image coordinates centred on the
            // image. Slots per row: 0 and 1 rest position, 2 radius slider offset in pixels, 3
            // radius squared, 4 radius, 5 angle slider offset, 6 angle in radians, 7 twist slider
            // offset, 8 twist amount, 9 transform kind.
            anchorPoints =  new float[][]{ { -sourceImage.width / 2, -sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }, { sourceImage.width / 2, -sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }, {sourceImage.width / 2, sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }, {-sourceImage.width / 2, sourceImage.height / 2, 0, 0, 0, 0, 0, 0, 0, -1 }};


            // Each corner becomes a node given only its rest position, added in row order, so node
            // i matches anchor row i.
            for (int k = 0; k < anchorPoints.length; k++) {
                graph.addPoint(new PVector(anchorPoints [k][0], anchorPoints [k][1]));
            }

            // Requests a rebuild and shows the editor.
            dataReady = 1;
            dialogStep = 0;

            editMode = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", editMode).apply();
            fadeDirection = 1;
            fadeAlpha = 255;
            // Selects the last corner so the footer sliders are live at once.
            selectedIndex = 3;

            rotationAngle = 0;
            if (runCount <= 3) showHint = 1;

            // The tasks are started only after anchors and the grid exist, because their
            // background work reads those statics.
            new RebuildMeshTask().execute();

            new SaveLayoutTask().execute();

            new SaveImageTask().execute();


        }

    }

    // Copies the mask's low byte into the alpha of every non-transparent pixel.
    private void applyAlphaMask(PImage sourceImage, PImage maskImg) {
        sourceImage.loadPixels();
        maskImg.loadPixels();
        for (int i = 0; i < maskImg.pixels.length; i++) {
            // Pixels that are already fully transparent stay that way.
            if (alpha(sourceImage.pixels[i]) != 0) {
                // Example: mask pixel 0xFF202020 has low byte 0x20, so the source pixel keeps its
                // colour and gets alpha 0x20. The loop runs over the mask's length, so sourceImage
                // needs at least as many pixels.
                sourceImage.pixels[i] = (maskImg.pixels[i] & 0x000000FF) << 24 | (sourceImage.pixels[i]) & 0x00FFFFFF;
            }
        }
        sourceImage.updatePixels();
    }

    // Draws the texture-mapped, deformed image over the grid.
    private void drawTexturedGrid() {
        pushMatrix();
        // z -100 puts the image behind the grid lines at -80 and the node marks.
        translate(0, 0, -100);
        // Texture coordinates below are in image pixels, not 0 to 1.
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

    /**
     * Makes a plain white square. For maskType 1 it then becomes saveIcon, with the mask's blue
     * channel copied into its alpha, so white parts of the mask show and black parts turn clear.
     */
    private void createMaskBuffer(int maskSize, int maskType) {

        PGraphics maskBuffer = createGraphics(maskSize, maskSize, "processing.core.PGraphicsAndroid2D");

        maskBuffer.smooth(8);
        maskBuffer.beginDraw();
        maskBuffer.background(255);
        maskBuffer.endDraw();

        // Only maskType 1 produces output. Any other value leaves saveIcon unchanged.
        switch(maskType) {

            case 1:
                saveIcon = maskBuffer;
                // saveIconMask must be set and at least as large in pixels as the buffer, which
                // applyAlphaMask relies on.
                applyAlphaMask(maskBuffer, saveIconMask);
                break;

        }

    }

    /**
     * Draws every node with the current fade: a link from its rest point to its warped position
     * once the two separate, a circle of the anchor's radius, and a ring (node mode) or textured
     * disc (mesh mode) at the warped position. Sizes are divided by scale so marks keep their
     * screen size inside the scaled matrix.
     */
    private void drawNodes() {
        // The fade is read before fadeAlpha is stepped, so this frame uses the previous value.
        // fadeAlpha itself is never clamped and only constrained here. At 20 per frame, a fade
        // from 0 to 255 takes 13 frames.
        int fade = PApplet.constrain(fadeAlpha, 0, 255);
        fadeAlpha += fadeDirection * 20;
        if (fade > 0) {
            pushStyle();
            for (int i = 0; i < graph.getPointCount(); i++) {
                float nodeAlpha = fade;
                tint(255, nodeAlpha);
                // While another node's target is dragged outside edit mode, this node is drawn
                // 120 alpha steps dimmer.
                if (selectedIndex != i && editMode != 1 && draggingTarget) {
                    tint(255, PApplet.constrain(fade - 120, 0, 255));
                }
                PVector vector = graph.getPosition(i);
                // Offset between the node's warped position and its anchor's rest point, in image
                // units.
                float dx = PApplet.abs(vector.x - anchorPoints[i][0]);
                float dy = PApplet.abs(vector.y - anchorPoints[i][1]);
                int dotWidth = nodeDot.width;
                // Link the node to its anchor once it has moved off the anchor dot
                if (dx >= dotWidth / scale / 2.0F || dy >= dotWidth / scale / 2.0F) {
                    float dist = PApplet.dist(anchorPoints[i][0], anchorPoints[i][1], vector.x, vector.y);
                    // atan2 takes dx and dy swapped, which gives the angle from the +y axis;
                    // rotating by HALF_PI minus it turns +x towards the node. Example: for a node
                    // straight below, atan2(0, d) is 0, the turn is a quarter, and the bar points
                    // down.
                    float angle = PApplet.atan2(-anchorPoints[i][0] + vector.x, -anchorPoints[i][1] + vector.y);
                    pushMatrix();
                    translate(anchorPoints[i][0], anchorPoints[i][1]);
                    rotate(HALF_PI - angle);
                    // The wide outer bar only shows once fade passes 195, and at full fade its
                    // alpha is 60. The thin inner bar below uses fade - 60.
                    int outerAlpha = fade - 195;
                    fill(palette[4], PApplet.constrain(outerAlpha, 0, 255));
                    if (selectedIndex != i && editMode != 1 && draggingTarget) {
                        fill(palette[4], PApplet.constrain(fade - 240, 0, 255));
                    }
                    if (selectedIndex == i && editMode == -1) {
                        fill(accentColors[colorIndex], PApplet.constrain(outerAlpha, 0, 255));
                    }
                    // 4/scale and 2/scale keep the bars 4 and 2 screen pixels thick, centred on
                    // the line.
                    rect(0.0F, -2.0F / scale, dist, 4.0F / scale);
                    int innerAlpha = fade - 60;
                    fill(palette[4], PApplet.constrain(innerAlpha, 0, 255));
                    if (selectedIndex != i && editMode != 1 && draggingTarget) {
                        fill(palette[4], PApplet.constrain(fade - 120, 0, 255));
                    }
                    if (selectedIndex == i && editMode == -1) {
                        fill(accentColors[colorIndex], PApplet.constrain(innerAlpha, 0, 255));
                    }
                    rect(0.0F, -1.0F / scale, dist, 2.0F / scale);
                    popMatrix();
                    PImage image;
                    if (selectedIndex == i && editMode == -1) {
                        image = selectedNodeDot;
                    } else {
                        image = nodeDot;
                    }
                    // The rest point is marked with a dot, accent-coloured for the selected node
                    // in node mode.
                    image(image, anchorPoints[i][0], anchorPoints[i][1], image.width / scale, image.height / scale);
                }
                // Slot 4 is the anchor's radius; when it is positive, a circle of that radius is
                // drawn around the warped position at z -60.
                if (anchorPoints[i][4] > 0.0F) {
                    pushMatrix();
                    translate(0.0F, 0.0F, -60.0F);
                    noFill();
                    strokeWeight(2.0F / scale);
                    stroke(palette[4], nodeAlpha);
                    if (selectedIndex != i && editMode != 1 && draggingTarget) {
                        stroke(palette[4], PApplet.constrain(fade - 120, 0, 255));
                    }
                    if (selectedIndex == i && editMode == -1) {
                        stroke(accentColors[colorIndex], nodeAlpha);
                    }
                    ellipse(vector.x, vector.y, anchorPoints[i][4] * 2.0F, anchorPoints[i][4] * 2.0F);
                    noStroke();
                    popMatrix();
                }
                if (editMode == -1) {
                    PImage image;
                    if (selectedIndex != i) {
                        image = nodeRing;
                    } else {
                        image = selectedNodeRing;
                    }
                    image(image, vector.x, vector.y, image.width / scale, image.height / scale);
                } else {
                    // Textured disc approximated by a 24-sided polygon
                    pushMatrix();
                    translate(vector.x, vector.y);
                    // Back to screen pixels, so the disc's size does not depend on zoom.
                    scale(1.0F / scale);
                    beginShape();
                    textureMode(IMAGE);
                    texture(editNodeImage);
                    float radius = unitSize / 5.6F;
                    float step = TWO_PI / 24;
                    for (int j = 0; j < 24; j++) {
                        float argument = j * step;
                        float xPos = PApplet.cos(argument) * radius;
                        float yPos = PApplet.sin(argument) * radius;
                        // Texture coordinates centre the disc on editNodeImage.
                        vertex(xPos, yPos, editNodeImage.width / 2 + xPos, editNodeImage.height / 2 + yPos);
                    }
                    endShape(CLOSE);
                    popMatrix();
                }
            }
            noTint();
            popStyle();
        }
    }

    /**
     * Draws the check mark in white into an offscreen image: an L of a tall stem and a short foot,
     * turned 45 degrees.
     */
    private void createCheckIcon(int size) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        pgraphics.strokeCap(SQUARE);
        pgraphics.noFill();
        pgraphics.stroke(-1);
        pgraphics.strokeWeight(size / 12);
        pgraphics.pushMatrix();
        float center = size >> 1;
        pgraphics.translate(center, center);
        pgraphics.rotate(QUARTER_PI);
        float stemX = size * 5 / 64;
        float bottom = size * 131 / 512;
        pgraphics.beginShape();
        pgraphics.vertex(stemX, -size * 105 / 256);
        pgraphics.vertex(stemX, bottom);
        pgraphics.vertex(-size * 55 / 256, bottom);
        pgraphics.endShape();
        pgraphics.popMatrix();
        pgraphics.endDraw();
        checkIcon = pgraphics;
    }

    /**
     * variant 0 makes nodeDot in the accent (palette[4]), and variant 1 makes selectedNodeDot in
     * accentColors. Both are rebuilt when the colour tab changes.
     */
    private void createNodeDot(int size, int variant) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        pgraphics.fill(variant == 0 ? palette[4] : accentColors[colorIndex], 255);
        pgraphics.noStroke();
        float center = size / 2;
        float diameter = size;
        pgraphics.ellipse(center, center, diameter, diameter);
        pgraphics.endDraw();
        if (variant == 0) {
            nodeDot = pgraphics;
        } else {
            selectedNodeDot = pgraphics;
        }
    }

    /**
     * Top bar rectangle, one unit tall, in palette[1]; draw rebuilds it after a width change.
     */
    private void createTopBar() {
        fill(palette[1]);
        topBarShape = createShape(RECT, 0.0F, 0.0F, width, unitSize);
    }

    /**
     * Back arrow: a corner and a diagonal line, turned by -45 degrees so the corner points left.
     */
    private void createArrowIcon(int size) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        pgraphics.noFill();
        pgraphics.strokeCap(SQUARE);
        pgraphics.strokeJoin(MITER);
        pgraphics.stroke(-1, 255);
        pgraphics.strokeWeight(size * 16 / 192);
        float center = size / 2;
        pgraphics.translate(center, center);
        pgraphics.rotate(-QUARTER_PI);
        pgraphics.beginShape();
        float near = -size * 100 / 512;
        float far = size * 120 / 512;
        pgraphics.vertex(near, far);
        pgraphics.vertex(near, near);
        pgraphics.vertex(far, near);
        pgraphics.endShape();
        pgraphics.line(near, near, far, far);
        pgraphics.endDraw();
        backIcon = pgraphics;
    }

    /**
     * Ring image for nodes: a stroke 84/512 of the size wide around a filled centre. variant 0
     * uses the accent, 1 the selected colour.
     */
    private void createNodeRing(int size, int variant) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        int ringWidth = size * 84 / 512;
        pgraphics.stroke(variant == 0 ? palette[4] : accentColors[colorIndex], 255);
        pgraphics.strokeWeight(ringWidth);
        pgraphics.fill(255, 255);
        // An even colorIndex switches the fill to dark grey 33 instead of white. The same rule is
        // used in createEditNodeImage.
        if (colorIndex % 2 == 0)
            pgraphics.fill(33);
        float center = size / 2;
        // The diameter leaves room for the stroke, which is centred on the edge.
        float diameter = size - ringWidth * 2;
        pgraphics.ellipse(center, center, diameter, diameter);
        pgraphics.endDraw();
        if (variant == 0) {
            nodeRing = pgraphics;
        } else {
            selectedNodeRing = pgraphics;
        }
    }

    /**
     * Static entry point for RebuildMeshTask, which can only reach static members.
     */
    static void runRebuildMesh() {
        rebuildMesh();
    }

    /**
     * Accent disc with a cross turned 45 degrees, used for nodes in mesh mode and in the loupe.
     */
    private void createEditNodeImage(final int size) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        pgraphics.fill(palette[4]);
        pgraphics.noStroke();
        pgraphics.ellipse(size / 2, size / 2, size * 428 / 512, size * 428 / 512);
        pgraphics.fill(255, 255);
        if (colorIndex % 2 == 0)
            pgraphics.fill(33);
        pgraphics.pushMatrix();
        pgraphics.translate(size / 2, size / 2);
        pgraphics.rotate(PI / 4);
        // constrain keeps the bars at least 1 pixel wide and tall at very small sizes.
        final float rectWidth = PApplet.constrain(size * 22 / 512, 1, size * 22 / 512),
                rectHeight = PApplet.constrain(size * 130 / 512, 1, size * 130 / 512);
        pgraphics.rect(-rectWidth, -rectHeight, rectWidth * 2, rectHeight * 2);
        pgraphics.rect(-rectHeight, -rectWidth, rectHeight * 2, rectWidth * 2);
        pgraphics.popMatrix();
        pgraphics.endDraw();
        editNodeImage = pgraphics;
    }

    /**
     * Static entry point for SaveImageTask.
     */
    static void runSaveImage() {
        saveImage();
    }

    /**
     * Drop-shaped mark shown on the chosen colour tab. Ninety points at 4-degree steps trace its
     * outline: the height comes from the cosine and the width from sin t · sin(t/2)^power. The
     * shape is pointed at t = 0 and widest below its middle.
     */
    private void createColorMarkIcon(int size) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        pgraphics.fill(255);
        pgraphics.noStroke();
        // This works out to 56/400*5 = 0.7, the exponent that shapes the drop's width.
        float power = PApplet.map(56, 0, 400, 0, 5);
        float amplitude = size * 250 / 512;
        float b = size * 240 / 512;
        pgraphics.beginShape();
        for (int i = 0; i < 90; i++)
            pgraphics.vertex(
                    size / 2 + PApplet.sin(PApplet.radians(i * 4)) * PApplet.pow(PApplet.sin(PApplet.radians(i * 4) / 2), power) * amplitude * 0.85f,
                    size - (size / 2 + PApplet.cos(PApplet.radians(i * 4)) * b));
        // The first point is repeated to close the outline.
        pgraphics.vertex(
                size / 2 + PApplet.sin(PApplet.radians(0)) * PApplet.pow(PApplet.sin(PApplet.radians(0) / 2), power) * amplitude * 0.85f,
                size - (size / 2 + PApplet.cos(PApplet.radians(0)) * b));
        pgraphics.endShape(CLOSE);
        pgraphics.endDraw();
        colorMarkIcon = pgraphics;
    }

    /**
     * Static entry point for SaveLayoutTask.
     */
    static void runSaveLayout() {
        saveLayout();
    }

    /**
     * Bounds are only recomputed when mode is 0. The ±1,000,000 starting values assume all
     * grid coordinates lie inside that range.
     */
    private void computeBounds(int mode) {
        if (mode == 0) {
            bounds = new float[][] { { 1000000, 1000000 }, { -1000000, -1000000 } };
            for (int i = 0; i < gridVertices.length; i++) {
                if (gridVertices[i][0] <= bounds[0][0])
                    bounds[0][0] = gridVertices[i][0];
                if (gridVertices[i][0] >= bounds[1][0])
                    bounds[1][0] = gridVertices[i][0];
                if (gridVertices[i][1] <= bounds[0][1])
                    bounds[0][1] = gridVertices[i][1];
                if (gridVertices[i][1] >= bounds[1][1])
                    bounds[1][1] = gridVertices[i][1];
            }
            // Turns the max corner into a size. Example: x from -300 to 500 gives bounds[0][0] =
            // -300 and bounds[1][0] = 800.
            bounds[1][0] -= bounds[0][0];
            bounds[1][1] -= bounds[0][1];
        }
    }

    /**
     * Draws the speech bubble under the edit button, shown during the first few runs.
     */
    private void drawAddRemoveHint() {
        int cornerRadius = PApplet.ceil(unitSize * 14 / 160) << 1;
        pushMatrix();
        // Gentle vertical bobbing of the hint bubble
        float bob = PApplet.sin(frameCount / 12.566371F);
        // 12.566371 is 4π, so the bubble bobs with a period of 8π², about 79 frames, between 0 and
        // unitSize/4 below its rest place.
        translate(0.0F, bob * (unitSize / 8) + unitSize / 8);
        fill(255);
        // Pointer triangle above the bubble, 80 pixels wide whatever the unit size.
        triangle(width - unitSize * 5 / 2, unitSize * 1.2F, width - unitSize * 5 / 2 + 40, unitSize * 1.8F,
                width - unitSize * 5 / 2 - 40, unitSize * 1.8F);
        rectMode(CENTER);
        rect(width - unitSize * 5 / 2, unitSize * 1.7F, unitSize * 3, unitSize * 2 / 3, cornerRadius);
        rectMode(CORNER);
        textAlign(CENTER, CENTER);
        fill(47);
        text("Add & Remove Nodes", width - unitSize * 5 / 2, unitSize * 1.7F);
        popMatrix();
    }

    /**
     * Resize icon: a corner bracket, a dashed diagonal and a small solid square.
     */
    private void createResizeIcon(int size) {
        PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        pgraphics.smooth(8);
        pgraphics.beginDraw();
        pgraphics.noFill();
        pgraphics.strokeWeight(size / 12);
        pgraphics.strokeJoin(ROUND);
        pgraphics.stroke(255, 255);
        pgraphics.pushMatrix();
        float center = size / 2;
        pgraphics.translate(center, center);
        pgraphics.beginShape();
        float inner = size * 163 / 512;
        float innerNeg = -size * 163 / 512;
        pgraphics.vertex(inner, innerNeg);
        float outer = size * 196 / 512;
        float outerNeg = -size * 196 / 512;
        pgraphics.vertex(outer, outerNeg);
        pgraphics.vertex(outer, outer);
        pgraphics.vertex(outerNeg, outer);
        pgraphics.vertex(innerNeg, inner);
        pgraphics.endShape();
        float diagonal = PApplet.dist(outerNeg, outerNeg, outer, outer);
        float dash = PApplet.dist(outer, outer, inner, inner);
        // The spacing fills the diagonal with five dash lengths and four gaps. The shift leaves
        // one dash and gap empty at each end, so three dashes fall in the middle. Example at size
        // 512: the diagonal is about 554.4, a dash about 46.7 and a gap about 80.3.
        float gap = (diagonal - 5.0F * dash) / 4.0F;
        // Three dashes along the diagonal
        pgraphics.pushMatrix();
        pgraphics.rotate(-QUARTER_PI);
        pgraphics.translate(-diagonal / 2.0F + dash + gap, 0.0F);
        for (int i = 0; i <= 2; i++) {
            float start = i * (gap + dash);
            pgraphics.line(start, 0.0F, start + dash, 0.0F);
        }
        pgraphics.popMatrix();
        pgraphics.noStroke();
        pgraphics.fill(255);
        float squareOffset = size * 100 / 512;
        float squareSide = size * 95 / 512;
        pgraphics.rect(squareOffset, squareOffset, squareSide, squareSide);
        pgraphics.popMatrix();
        pgraphics.endDraw();
        resizeIcon = pgraphics;
    }

    /**
     * Draws the editor's top-bar buttons: menu at the left and, from the right edge,
     * view-original, grid and edit, each one unit wide. Active toggles get a dark tab behind them;
     * when edit and grid are both on, one two-unit tab spans both.
     */
    private void drawToolbar() {
        int cornerRadius = PApplet.ceil(unitSize * 14 / 160) << 1;
        if (editMode == 1 && showGrid == 1) {
            fill(47);
            rect(width - unitSize * 3, 0.0F, unitSize * 2, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
            rect(width - unitSize * 3, unitSize, unitSize * 2, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
        } else {
            if (editMode == 1) {
                fill(47);
                rect(width - unitSize * 3, 0.0F, unitSize, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
                rect(width - unitSize * 3, unitSize, unitSize, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
            }
            if (showGrid == 1) {
                fill(47);
                rect(width - unitSize * 2, 0.0F, unitSize, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
                rect(width - unitSize * 2, unitSize, unitSize, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
            }
        }
        // Highlight the toolbar button under the finger
        if (pressZone == 0 && mouseY < unitSize) {
            float buttonX;
            if (mouseX < unitSize) {
                buttonX = 0.0F;
            } else if (mouseX > width - unitSize * 3) {
                // Snaps to the button column counted from the right. Example: with width 1080,
                // unitSize 100 and mouseX 900, ceil(180/100) is 2, so the highlight starts at 880.
                buttonX = width - PApplet.ceil((float) (width - mouseX) / unitSize) * unitSize;
            } else {
                buttonX = -1.0F;
            }
            if (buttonX != -1.0F) {
                fill(47);
                // A pressed active button shows the bar colour, and a button that was just
                // long-pressed shows the accent.
                if (mouseX > width - unitSize * 3 && mouseX < width - unitSize * 2) {
                    if (editMode == 1)
                        fill(palette[1]);
                    if (longPressedButton == 1)
                        fill(palette[4]);
                } else if (mouseX > width - unitSize * 2 && mouseX < width - unitSize) {
                    if (showGrid == 1)
                        fill(palette[1]);
                    if (longPressedButton == 2)
                        fill(palette[4]);
                }
                rect(buttonX, 0.0F, unitSize, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
                rect(buttonX, unitSize, unitSize, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
            }
        }
        float markerSize = unitSize / 9;
        image(menuIcon, unitSize / 2, unitSize / 2);
        tint(255);
        // Active icons are accent-tinted, but not while their long-press action is pending.
        if (editMode == 1 && longPressedButton != 1)
            tint(palette[4]);
        image(editIcon, width - unitSize * 5 / 2, unitSize / 2);
        pushMatrix();
        translate(unitSize / 12, unitSize / 12);
        fill(palette[4]);
        float cornerX = width - unitSize * 5 / 2 + editIcon.width / 2;
        float cornerY = unitSize / 2 + editIcon.height / 2;
        // Small accent triangle at the icon's corner. The edit and grid buttons carry it, and both
        // also have a long-press action.
        triangle(cornerX, cornerY - markerSize, cornerX, cornerY, cornerX - markerSize, cornerY);
        popMatrix();
        tint(255);
        if (showGrid == 1 && longPressedButton != 2)
            tint(palette[4]);
        image(gridIcon, width - unitSize * 3 / 2, unitSize / 2);
        noTint();
        pushMatrix();
        translate(unitSize / 12, unitSize / 12);
        fill(palette[4]);
        cornerX = width - unitSize * 3 / 2 + gridIcon.width / 2;
        cornerY = unitSize / 2 + gridIcon.height / 2;
        triangle(cornerX, cornerY - markerSize, cornerX, cornerY, cornerX - markerSize, cornerY);
        popMatrix();
        tint(255);
        // The view-original icon is accent-tinted while it is held.
        if (showOriginal == 1)
            tint(palette[4]);
        image(viewOriginalIcon, width - unitSize / 2, unitSize / 2);
        noTint();
    }

    /**
     * Dumbbell icon for the weight slider: a bar with two plates at each end, turned 45 degrees.
     */
    private void buildWeightIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.noStroke();
        buffer.fill(0xff, 0xff);
        buffer.pushMatrix();
        buffer.translate(iconSize / 2, iconSize / 2);
        buffer.rotate(PI / 4);

        buffer.rect(
                -iconSize * 260 / 512,
                -iconSize * 22 / 512,
                iconSize * 520 / 512,
                iconSize * 44 / 512
        );
        buffer.rect(
                -iconSize * 216 / 512,
                -iconSize * 86 / 512,
                iconSize * 66 / 512,
                iconSize * 172 / 512
        );

        buffer.rect(
                -iconSize * 172 / 512,
                -iconSize * 130 / 512,
                iconSize * 44 / 512,
                iconSize * 260 / 512
        );
        buffer.rect(
                iconSize * 128 / 512,
                -iconSize * 130 / 512,
                iconSize * 44 / 512,
                iconSize * 260 / 512
        );
        buffer.rect(
                iconSize * 150 / 512,
                -iconSize * 86 / 512,
                iconSize * 66 / 512,
                iconSize * 172 / 512
        );

        buffer.popMatrix();
        buffer.endDraw();
        weightIcon = buffer;
    }

    /**
     * Colour tab bar: a background and six rounded tabs, one per accentPalette entry. Example:
     * width 1080 and unitSize 100 give a gap of 12.5 and tabs (1080 - 87.5)/6 ≈ 165.4 wide.
     */
    private void buildTabBar() {
        tabBarShape = createShape(GROUP);
        float gap = unitSize / 8,
                tabHeight = (unitSize) - gap * 2,
                tabWidth = (width - gap * 7) / 6;
        int cornerRadius = PApplet.ceil(unitSize * 3 / 160) * 2;
        fill(255);
        fill(palette[1]);
        PShape background = createShape(PApplet.RECT, 0, 0, width, unitSize);
        tabBarShape.addChild(background);
        int i;
        for (i = 0; i < 6; i++) {
            fill(accentPalette[i]);
            PShape tabShape = createShape(PApplet.RECT, gap + i * (tabWidth + gap),
                    unitSize / 2 - tabHeight / 2,
                    tabWidth, tabHeight, cornerRadius);
            tabBarShape.addChild(tabShape);
        }
    }

    /**
     * Edit icon: an open arc around a pencil shape with a body, tip and end cap.
     */
    private void buildEditIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.noFill();
        buffer.pushMatrix();
        buffer.translate(iconSize / 2, iconSize / 2);
        buffer.rotate(PI / 4);
        buffer.stroke(0xff, 0xff);
        buffer.strokeWeight(iconSize * 16 / 192);
        buffer.strokeCap(0);
        buffer.arc(0f, 0, iconSize * 384 / 512, iconSize * 384 / 512,
                -PI / 4,
                5 * PI / 4
        );
        buffer.noStroke();
        buffer.fill(0xff, 0xff);
        buffer.beginShape();
        buffer.vertex(-iconSize * 38 / 512, -iconSize * 170 / 512);
        buffer.vertex(iconSize * 38 / 512, -iconSize * 170 / 512);
        buffer.vertex(iconSize * 38 / 512, iconSize * 54 / 512);
        buffer.vertex(0f, iconSize * 90 / 512);
        buffer.vertex(-iconSize * 38 / 512, iconSize * 54 / 512);
        buffer.endShape(PConstants.CLOSE);
        buffer.rectMode(PConstants.CENTER);
        buffer.rect(
                0f,
                -iconSize * 220 / 512,
                iconSize * 76 / 512,
                iconSize * 46 / 512,
                iconSize * 14 / 512
        );
        buffer.rect(
                0f,
                -iconSize * 208 / 512,
                iconSize * 76 / 512,
                iconSize * 34 / 512
        );
        buffer.popMatrix();
        buffer.endDraw();
        editIcon = buffer;
    }

    /**
     * Asks for external storage write access if it is not granted. Request code 1 is the code
     * onRequestPermissionsResult checks before exiting on denial.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            // A run that still needs the permission counts as the first run, so setup does not
            // open the picker by itself.
            runCount = 1;
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putInt("runCount", runCount)
                    .apply();
        }
    }

    /**
     * Eye icon: two arcs form the outline, a circle sits inside, and a filled pupil sits at the
     * centre.
     */
    private void buildViewOriginalIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.noStroke();
        buffer.pushMatrix();
        buffer.translate(iconSize / 2, iconSize / 2);
        buffer.fill(255, 255);
        buffer.beginShape();
        int resolution = 80;
        float angle, posX, posY;
        // i from 8 to 72 out of 80 traces the angle from 0.1π to 0.9π.
        for (int i = resolution / 10; i <= (resolution * 9 / 10); i++) {
            angle = (PI * i) / resolution;
            posX = cos(angle) * iconSize * 247 / 512;
            posY = sin(angle) * iconSize * 230 / 512 - iconSize * 70 / 512;
            buffer.vertex(posX, posY);
        }
        for (int i = resolution / 10; i <= (resolution * 9 / 10); i++) {
            angle = (PI * i) / resolution + PI;
            posX = cos(angle) * iconSize * 247 / 512;
            posY = sin(angle) * iconSize * 230 / 512 + iconSize * 70 / 512;
            buffer.vertex(posX, posY);
        }
        angle = PI / 10;
        posX = cos(angle) * iconSize * 247 / 512;
        posY = sin(angle) * iconSize * 230 / 512 - iconSize * 70 / 512;
        buffer.vertex(posX, posY);

        // The inner circle is traced with -sin, in the opposite direction to the outline.
        for (float a = 0; a < 360; a++) {
            angle = (TWO_PI * a) / 360;
            posX = cos(angle) * (iconSize * 106 / 512);
            posY = -sin(angle) * (iconSize * 106 / 512);
            buffer.vertex(posX, posY);
        }

        posX = cos(0) * (iconSize * 106 / 512);
        posY = -sin(0) * (iconSize * 106 / 512);
        buffer.vertex(posX, posY);

        buffer.endShape(PConstants.CLOSE);
        buffer.fill(0xFF, 0xFF);
        buffer.ellipse(0, 0, iconSize * 126 / 512, iconSize * 126 / 512);
        buffer.popMatrix();
        buffer.endDraw();
        viewOriginalIcon = buffer;
    }

    /**
     * Draws the colour tabs, enlarges the one under the finger and puts colorMarkIcon on the
     * chosen tab.
     */
    private void drawTabBar() {
        float gap = unitSize / 8, tabWidth;
        int cornerRadius = PApplet.ceil(unitSize * 3 / 160) * 2;
        shape(tabBarShape);
        if (pressZone == 0 && mouseY < unitSize) {
            tabWidth = (width - gap * 7) / 6;
            // Column of the finger, each column a sixth of the width.
            int column = PApplet.floor(mouseX / ((float) width / 6));
            float eps = gap / 2;
            fill(palette[4]);
            fill(accentPalette[column]);
            rect(
                    gap + column * (tabWidth + gap) - eps,
                    gap - eps,
                    tabWidth + eps * 2,
                    unitSize - gap * 2 + eps * 2,
                    cornerRadius
            );
        }
        tabWidth = (width - gap * 7) / 6;
        // Even indexes get a dark mark and odd ones a white mark, the same rule the node images
        // use.
        if (colorIndex % 2 == 0) {
            tint(33);
        }
        image(colorMarkIcon, tabWidth / 2 + colorIndex * (tabWidth + gap) + gap, unitSize / 2);
        noTint();
    }

    /**
     * Angle icon: a circle with a quarter arc inside it, from π to 3π/2.
     */
    private void buildAngleIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.strokeWeight(iconSize / 12);
        buffer.stroke(0xFF, 0xFF);
        buffer.strokeCap(PConstants.ROUND);
        buffer.noFill();
        buffer.pushMatrix();
        buffer.translate(iconSize / 2, iconSize / 2);
        int iconOffset = iconSize / 3;
        int diam = iconSize * 380 / 512;
        int diam2 = iconSize * 140 / 512;
        buffer.ellipse(
                0,
                0,
                diam,
                diam
        );
        buffer.arc(
                0f,
                0f,
                diam - iconOffset,
                diam - iconOffset,
                PI,
                3 * PI / 2
        );
        buffer.popMatrix();
        buffer.endDraw();
        angleIcon = buffer;
    }

    /**
     * Draws the save dialog: a header and two cards, the left for the full PNG (exportMode 0) and
     * the right for the cropped JPG (exportMode 1). A card is highlighted while pressed and while
     * its export is pending.
     */
    private void drawSaveDialog() {
        fill(0, 180.0f);
        rect(0, 0, width, height);
        int cornerRadius = PApplet.ceil(unitSize * 3 / 160) * 2;
        int dialogCornerRadius = PApplet.ceil(unitSize * 7 / 160) * 2;
        float gutter = unitSize / 8, optionTop = unitSize + gutter;
        float dialogWidth = panelWidth;
        if (dialogMode == 1) { dialogWidth = width; }
        // optionHeight is the panel height left below the header row and its gutter.
        float panelHeight = footerHeight + unitSize * 5 / 4, optionHeight = panelHeight - optionTop;

        fill(255);
        if (dialogWidth == width) { rect(0, 0, dialogWidth, panelHeight); }
        else { rect(0, 0, dialogWidth, panelHeight, 0, 0, dialogCornerRadius, 0); }

        fill(240);
        rect(0, 0, dialogWidth, unitSize);
        fill(255);
        tint(120);
        // Hover checks use mouse position only while pressZone is 0; otherwise the header icon
        // stays tinted.
        if (pressZone == 0 && mouseX < dialogWidth && mouseY < unitSize) {
            fill(accentPalette[colorIndex]);
            noTint();
        }
        ellipse(unitSize / 2, unitSize / 2, unitSize * 2 / 3, unitSize * 2 / 3);
        image(backIcon, unitSize / 2, unitSize / 2);
        noTint();

        fill(240);
        // Left half for the full export; mouseReleased splits at half the dialog width in the same
        // way.
        if ((pressZone == 0 && mouseX < dialogWidth / 2.f && mouseY > unitSize && mouseY < panelHeight) || exportMode == 0) {
            fill(220);
        }
        rect(gutter, optionTop, (dialogWidth - gutter * 3) / 2, optionHeight - gutter, cornerRadius);

        fill(240);

        if ((pressZone == 0 && mouseX > (dialogWidth / 2) && mouseX < dialogWidth && mouseY > unitSize && mouseY < panelHeight) || exportMode == 1) {
            fill(220);
        }
        rect((dialogWidth + gutter) / 2, optionTop, (dialogWidth - gutter * 3) / 2, optionHeight - gutter, cornerRadius);

        // Icons sit at the quarter points; the frames drawn over them next are sized differently
        // for the two choices.
        float leftX = dialogWidth / 4, rightX = dialogWidth * 3 / 4, iconY = panelHeight * 3 / 10 + optionTop - gutter;
        image(saveOptionImage, leftX, iconY);
        image(saveOptionImage, rightX, iconY);
        // Same integer sizes as in buildIcons, so the frames line up with saveOptionImage.
        int imageWidth = PApplet.ceil(unitSize * 140 / 160) * 2;

        int imageHeight = PApplet.ceil(unitSize * 140 / 160 * 412 / 512) * 2;

        float leftFrameX = leftX - imageWidth * 215 / 512;

        float rightFrameX = rightX + imageWidth * 93 / 512;
        float leftFrameY = iconY - imageWidth * 189 / 512;
        float rightFrameY = iconY + imageWidth * 94 / 512 - imageWidth / 2 + imageHeight * 10 / 384;

        strokeWeight(imageWidth / 64);
        stroke(0, 100);
        fill(palette[4], 100);
        rect(leftFrameX, leftFrameY + imageHeight * 10 / 384, imageWidth * 431 / 512, imageWidth * 357 / 512);
        rect(rightFrameX - imageWidth / 2, rightFrameY, imageWidth * 341 / 512, imageWidth * 290 / 512);

        rectMode(PConstants.CORNER);
        noStroke();
        textAlign(CENTER, CENTER);
        textSize(round(unitSize / 4));
        fill(120);

        fill(0x5d);
        // exportFrame of -1 means no save is in progress.
        if (exportFrame == -1) {

            text("Save Image", dialogWidth / 2, unitSize / 2);
        } else {
            text("Saving...", dialogWidth / 2, unitSize / 2);
        }

        textSize(round(unitSize / 5));
        fill(0x5d);
        text("Full (PNG)", leftX, panelHeight * 15 / 17);
        text("Cropped (JPG)", rightX, panelHeight * 15 / 17);
        textSize(round(unitSize / 4));
    }


    /**
     * Grid icon: a rounded square split by two lines each way.
     */
    private void buildGridIcon(int s) {
        PGraphics buffer = createGraphics(s, s, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.strokeCap(PConstants.ROUND);
        buffer.noFill();
        buffer.stroke(255);
        buffer.strokeWeight(s / 12);

        buffer.rect(s * 63 / 512, s * 63 / 512, s * 385 / 512, s * 385 / 512, s * 26 / 512);
        buffer.line(s * 190 / 512, s * 63 / 512, s * 190 / 512, s * 440 / 512);
        buffer.line(s * 319 / 512, s * 63 / 512, s * 319 / 512, s * 440 / 512);
        buffer.line(s * 63 / 512, s * 319 / 512, s * 440 / 512, s * 319 / 512);
        buffer.line(s * 63 / 512, s * 190 / 512, s * 440 / 512, s * 190 / 512);

        buffer.endDraw();
        gridIcon = buffer;
    }

    /**
     * Background of the cell slider page: a white bar, the grey track and a marker at the default
     * of 750 cells.
     */
    private void buildSliderShape() {
        sliderShape = createShape(GROUP);
        float gutter = unitSize / 8,
                minX = unitSize + gutter,
                maxX = width - unitSize - gutter;
        // Position of 750 on the 3 to 3600 track.
        int valTxtPos = PApplet.round(PApplet.map(750, 3, 3600, minX, maxX));
        fill(255);
        PShape bg = createShape(PApplet.RECT, 0, 0, width, unitSize);
        sliderShape.addChild(bg);
        fill(220);
        PShape input1Background = createShape(PApplet.RECT,
                unitSize + gutter,
                unitSize / 2 - iconSize / 6,
                width - unitSize * 2 - gutter * 2,
                iconSize / 3);
        sliderShape.addChild(input1Background);
        PShape input1 = createShape(PApplet.RECT,
                valTxtPos - iconSize / 2,
                unitSize / 2 - iconSize / 2,
                iconSize,
                iconSize);
        sliderShape.addChild(input1);
        fill(255);
        PShape input2 = createShape(PApplet.RECT,
                valTxtPos - iconSize / 6,
                unitSize / 2 - iconSize / 6,
                iconSize / 3,
                iconSize / 3);
        sliderShape.addChild(input2);
    }

    /**
     * Picks the smallest column count whose grid has at least res cells, with the row count chosen
     * to keep cells near square, then allocates gridVertices. Example for 4000 × 3000 and res 750:
     * 31 columns give 31 × 23 = 713 cells and 32 give 32 × 24 = 768, so the grid is 32 × 24 with
     * 33 × 25 vertices.
     */
    private void initSampleGrid(int res) {
        float imgW = sourceImage.width;
        float imgH = sourceImage.height;
        gridCols = 1;
        while (gridCols * PApplet.round(gridCols * imgH / imgW) < res) {
            gridCols++;
        }
        gridRows = PApplet.round(gridCols * imgH / imgW);
        // A new array, so old vertices are dropped; a rebuild must fill it before it shows the
        // warp.
        gridVertices = new float[(gridCols + 1) * (gridRows + 1)][2];
    }

    /**
     * Returns the folder under which the export and cache folders are kept. That is the last
     * writable card mount among the listed /mnt names, or primary external storage when none
     * works. It is static so the tasks can use it.
     */
    private static String findExternalStorageDir() {
        final List<String> possibleNames = Arrays.asList("external_sd", "ext_sd",
                "external", "extSdCard", "sdcard2");
        String pathName = null;
        for (final String name : possibleNames) {
            final File sdCard = new File("/mnt/", name);
            if (sdCard.isDirectory() && sdCard.canWrite()) {
                final String earlierPathName = pathName;
                pathName = sdCard.getAbsolutePath();
                final File testWritable = new File(pathName, "test_");
                // A directory can report canWrite and still refuse writes, so a test directory is
                // created and removed; if mkdirs fails, that candidate is dropped and an earlier
                // usable one stands.
                if (testWritable.mkdirs()) {
                    testWritable.delete();
                } else {
                    pathName = earlierPathName;
                }
            }
        }
        File extStore = pathName != null
                ? new File(pathName)
                : Environment.getExternalStorageDirectory();
        return extStore.getAbsolutePath();
    }

    /**
     * Folder icon for opening a picture: a straight-edged outline whose corners are rounded by
     * quarter arcs of 20 points each.
     */
    private void buildOpenIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        float r = iconSize * 40 / 512;
        buffer.noStroke();
        buffer.fill(0xff, 0xff);
        buffer.pushMatrix();
        buffer.translate(iconSize / 2, iconSize / 2);
        buffer.beginShape();

        buffer.vertex(-iconSize * 43 / 512, -iconSize * 170 / 512);
        buffer.vertex(0, (-iconSize * 128 / 512));
        for (int i = 0; i < 20; i++) {
            float center = iconSize * 174 / 512,
                    angle = (PI * i) / 40 + -TWO_PI / 4;
            buffer.vertex(center + r * cos(angle), (-iconSize * 88 / 512) + r * sin(angle));
        }

        for (int i = 0; i < 20; i++) {
            float center = iconSize * 174 / 512,
                    angle = (PI * i) / 40;
            buffer.vertex(center + r * cos(angle), (iconSize * 132 / 512) + r * sin(angle));
        }

        buffer.vertex(-iconSize * 150 / 512, iconSize * 172 / 512);
        buffer.vertex(-iconSize * 150 / 512, iconSize * 106 / 512);

        buffer.vertex(iconSize * 147 / 512, iconSize * 106 / 512);
        buffer.vertex(iconSize * 74 / 512, iconSize * 13 / 512);
        buffer.vertex(iconSize * 22 / 512, iconSize * 77 / 512);
        buffer.vertex(-iconSize * 53 / 512, -iconSize * 20 / 512);

        buffer.vertex(-iconSize * 150 / 512, iconSize * 106 / 512);
        buffer.vertex(-iconSize * 150 / 512, iconSize * 172 / 512);

        for (int i = 0; i < 20; i++) {
            float center = -iconSize * 174 / 512,
                    angle = (PI * i) / 40 + TWO_PI / 4;

            buffer.vertex(center + r * cos(angle), (iconSize * 132 / 512) + r * sin(angle));
        }

        //left side

        for (int i = 0; i < 20; i++) {
            float center = -iconSize * 174 / 512,
                    angle = (PI * i) / 40 + PI;
            buffer.vertex(center + r * cos(angle), (-iconSize * 130 / 512) + r * sin(angle));
        }

        buffer.endShape(PConstants.CLOSE);
        buffer.popMatrix();
        buffer.endDraw();
        openIcon = buffer;
    }

    /**
     * Reads total RAM from the first line of /proc/meminfo, which has the form "MemTotal: <n> kB",
     * and returns it in bytes. Returns -1 if the file cannot be read.
     */
    private long readTotalMemory() {
        long totalMemory = -1;
        try {
            final FileReader fstream = new FileReader("/proc/meminfo");
            final BufferedReader in = new BufferedReader(fstream, 8192);
            final String firstLine = in.readLine();
            // Splitting on whitespace gives the label, the number and the unit, so fields[1] is
            // the number in kB.
            final String[] fields = firstLine.split("\\s+");
            for (final String line : fields) {
                // Logs each field, with the whole first line as the tag.
                Log.i(firstLine, line + "\t");
            }
            totalMemory = Integer.valueOf(fields[1]).intValue() * 1024L;
            in.close();
        } catch (final IOException e) {
        }
        return totalMemory;
    }

    /**
     * Gallery icon: a framed picture with a line under it and a filled shape inside.
     */
    private void buildPhotoIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.stroke(255);
        buffer.strokeWeight(iconSize / 12);
        buffer.noFill();
        buffer.rect(iconSize * 21 / 128, iconSize * 21 / 128, iconSize * 171 / 256, iconSize * 171 / 256, iconSize * 5 / 128);
        buffer.line(iconSize * 53 / 256, iconSize * 101 / 128, iconSize - iconSize * 53 / 256, iconSize * 101 / 128);
        buffer.noStroke();
        buffer.fill(0xFFFFFFFF);
        buffer.beginShape();
        buffer.vertex(iconSize * 23 / 128, iconSize * 47 / 256);
        buffer.vertex(iconSize * 13 / 16, iconSize * 47 / 256);
        buffer.vertex(iconSize * 417 / 512, iconSize * 25 / 32);
        buffer.vertex(iconSize * 77 / 128, iconSize / 2);
        buffer.vertex(iconSize * 235 / 512, iconSize * 353 / 512);
        buffer.vertex(iconSize * 91 / 256, iconSize * 9 / 16);
        buffer.vertex(iconSize * 93 / 512, iconSize * 25 / 32);
        buffer.endShape(PConstants.CLOSE);
        buffer.endDraw();
        galleryIcon = buffer;
    }

    /**
     * Draws the cell-count page in the top bar and applies slider drags. The knob follows the
     * finger, its position maps back to a cell count, and the grid is resized at once.
     */
    private void drawSlider() {
        final int pad = unitSize / 8;
        if (draggingCells == 1) {
            sliderX = constrain(sliderX + mouseX - pmouseX, unitSize + pad, width - unitSize - pad);
            // Example with unitSize 100 and width 1080, so pad is 12 and the track runs from 112
            // to 968: sliderX 540 maps to about 1802 cells.
            cellCount = round(map(sliderX, unitSize + pad, width - unitSize - pad, 3, 3600));
            // The new grid is allocated here. dataReady = 1 makes draw fill it inline, because
            // dialogStep is 3.
            initSampleGrid(cellCount);
            dataReady = 1;
        }
        shape(sliderShape);
        fill(120);
        rect(unitSize + pad, unitSize / 2 - iconSize / 6, sliderX - unitSize - pad, iconSize / 3);

        // Past the default, the filled bar covers the default marker from sliderShape, so the
        // marker is drawn again on top.
        if (cellCount > 750) {
            int defaultX = round(map(750, 3, 3600, unitSize + pad, width - unitSize - pad));
            fill(120);
            rect(defaultX - iconSize / 2, unitSize / 2 - iconSize / 2, iconSize, iconSize);
            fill(255);
            rect(defaultX - iconSize / 6, unitSize / 2 - iconSize / 6, iconSize / 3, iconSize / 3);
        }

        // The check button on the right lights while pressed, but not during a drag.
        if (pressZone == 0 && draggingCells == -1 && mouseX > width - unitSize && mouseY < unitSize) {
            fill(230);
            rect(width - unitSize, 0, unitSize, unitSize);
        }

        // knob
        tint(120);
        // The knob sits at sliderX, the left edge of the fill ending there.
        image(knobIcon, sliderX, unitSize / 2);

        // grid icon
        image(gridIcon, unitSize / 2, unitSize / 2);

        image(checkIcon, width - unitSize / 2, unitSize / 2);

        noTint();
    }

    /**
     * Menu icon: three dots in a column.
     */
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

        menuIcon = g;
    }

    // Recomputes the grid vertices, warped through the mesh unless showOriginal is set.
    private static void rebuildMesh() {
        float halfWidth = sourceImage.width / 2;
        float halfHeight = sourceImage.height / 2;
        int i = 0;
        float px;
        float py;
        // Vertices are written row by row, matching the index formula in every draw loop.
        for (int y = 0; y <= gridRows; ++y) {
            for (int x = 0; x <= gridCols; ++x) {
                // Integer arithmetic: with a width of 1000 and 3 columns, the x positions are
                // -500, -167, 166 and 500.
                px = sourceImage.width * x / gridCols - halfWidth;
                py = sourceImage.height * y / gridRows - halfHeight;
                // With showOriginal at -1 each vertex is displaced through the warp mesh; any other
                // value yields the undeformed grid centered on the origin.
                if (showOriginal == -1) {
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

        // Clears both rebuild requests; setting meshDirty or dataReady back to 1 later asks draw
        // for another rebuild.
        meshDirty = -1;
        dataReady = -1;
    }

    /**
     * Plain disc used as the slider knob; its width also sets iconSize.
     */
    private void createCircleIcon(int size) {
        PGraphics g = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        g.smooth(8);
        g.beginDraw();
        g.noStroke();
        g.fill(255);
        g.ellipse(size / 2, size / 2, size * 490 / 512, size * 490 / 512);
        g.endDraw();

        knobIcon = g;
    }

    /**
     * Draws the menu strip, three units wide, with settings, open and save buttons.
     */
    private void drawMenu() {

        final int cornerRadius = 2 * ceil(((7 * unitSize) / 160));

        fill(0, 180);
        rect(0, 0, width, height);

        fill(0xFFFFFFFF);

        rect(0, 0, unitSize * 3, unitSize, 0, 0, cornerRadius, 0);

        // hovered button
        if (pressZone == 0 &&
            mouseX < (3 * unitSize) &&
            mouseY < unitSize) {

            // Snaps the highlight to the unit-wide button under the finger; the last button gets
            // the rounded corner.
            int hoverX = floor(mouseX / unitSize) * unitSize;

            fill(palette[4], 40);

            fill(230);
            if (mouseX < 2 * unitSize)
                rect(hoverX, 0, unitSize, unitSize);
            else
                rect(hoverX, 0, unitSize, unitSize, 0, 0, cornerRadius, 0);
        }


        tint(120);

        image(settingsIcon, unitSize / 2, unitSize / 2);

        if (sourceImage != null) {
            image(openIcon, unitSize * 3 / 2, unitSize / 2);
        } else {
            pushMatrix();
            translate(unitSize * 3 / 2, unitSize / 2);
            // Without a loaded image the open icon wobbles with a period of about 138 frames and
            // the save icon is dimmed by the tint that follows.
            rotate(sin(frameCount / 21.99115f) * 0.6f);
            image(openIcon, 0, 0);
            popMatrix();
            tint(200);
        }


        image(saveIcon, unitSize * 5 / 2, unitSize / 2);

        noTint();
    }

    // Resets the setting chosen by index and gives haptic feedback.
    private void handleButton(int i) {
        // Ignored until an image is loaded and the first frame has passed.
        if (sourceImage != null && frameCount > 1) {
            switch (i) {
                // Case 0 refits the image to the free area and recentres it. The difference is
                // left in easeScale and the ease offsets, so the change glides.
                case 0:
                    panning = 0;
                    easeScale = scale;
                    float netWidth = width - margin;
                    float netHeight = height - unitSize - footerHeight - margin;
                    if (netHeight / netWidth >= (float) sourceImage.height / sourceImage.width) {
                        displayScale = scale = netWidth / sourceImage.width;
                    } else {
                        displayScale = scale = netHeight / sourceImage.height;
                    }
                    // easeScale ends as old scale minus new scale, and easeOffsetX/easeOffsetY hold
                    // the pan shift, so the change eases in over the next frames.
                    easeScale -= scale;
                    final float windowCenterX = width >> 1;
                    final float imageWidth = sourceImage.width / 2 * scale;
                    final float imageHeight = sourceImage.height / 2 * scale;
                    final float windowCenterY2 = (height - unitSize - footerHeight) / 2 + unitSize;
                    final float x = offsetX;
                    final float y = offsetY;
                    // iw is how far the centre may move before an edge comes further in than
                    // margin/2 from the screen edge. Right after the refit the image is no wider
                    // than the free area, so iw is 0 and offsetX snaps to the centre.
                    float iw = imageWidth - constrain(windowCenterX - margin / 2f, 0, imageWidth);
                    float ih = imageHeight - constrain(windowCenterY2 - margin / 2f - unitSize, 0, imageHeight);
                    offsetX = windowCenterX + constrain(offsetX - windowCenterX, -iw, iw);
                    offsetY = windowCenterY2 + constrain(offsetY - windowCenterY2, -ih, ih);

                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();

                    // x and y are the offsets from before the change, so the ease offsets start at
                    // the full jump.
                    easeOffsetX = x - offsetX;
                    easeOffsetY = y - offsetY;
                    break;

                case 1:
                    // Cases 1 to 3 index anchorPoints and the mesh by selectedIndex, so selectedIndex must name a
                    // valid anchor when these buttons are pressed; at -1 they throw.
                    anchorPoints[selectedIndex][2] = 0;
                    anchorPoints[selectedIndex][3] = 0;
                    anchorPoints[selectedIndex][4] = 0;

                    // delay = 1 asks draw for two inline rebuilds, so the reset shows without
                    // waiting for a task.
                    delay = 1;
                    break;

                // Case 2 clears the value shown on the bottom row: the angle (slots 5 and 6) or
                // the twist (slots 7 and 8). Slot 9 is then set from what remains: 1 if twist
                // remains, 0 if angle remains, otherwise -1.
                case 2:
                    if (fishOrTwirl == -1) {
                        anchorPoints[selectedIndex][5] = 0;
                        anchorPoints[selectedIndex][6] = 0;

                        if (anchorPoints[selectedIndex][7] != 0) {
                            anchorPoints[selectedIndex][9] = 1;
                        } else {
                            anchorPoints[selectedIndex][9] = -1;
                        }

                    } else {
                        anchorPoints[selectedIndex][7] = 0;
                        anchorPoints[selectedIndex][8] = 0;

                        if (anchorPoints[selectedIndex][5] != 0) {
                            anchorPoints[selectedIndex][9] = 0;
                        } else {
                            anchorPoints[selectedIndex][9] = -1;
                        }
                    }

                    delay = 1;
                    break;

                case 3:
                    // Case 3 moves the node's target back onto its rest point.
                    graph.setPosition(selectedIndex, anchorPoints[selectedIndex][0], anchorPoints[selectedIndex][1]);
                    delay = 1;
                    break;

                // Cases 4 and 5 reset weight and falloff to their defaults; case 6 resets the cell
                // count to 750.
                case 4:
                    graph.setWeightPower(1);
                    weightPower = 1;
                    delay = 1;
                    break;

                case 5:
                    graph.setFalloff(2);
                    falloff = 2;
                    delay = 1;
                    break;

                case 6:
                    cellCount = 750;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cells", cellCount).apply();
                    sliderX = round(map(cellCount, 3, 3600, unitSize + unitSize / 8, width - unitSize - unitSize / 8));
                    initSampleGrid(cellCount);
                    delay = 1;
                    break;

                default:
                    break;
            }

            // Every accepted call vibrates, including one with an unknown index.
            vibrator.vibrate(75);
        }
    }

    /**
     * Opens the system image picker; request code 1 brings the choice back through
     * onActivityResult.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(photoPickerIntent, 1);
    }

    /**
     * Knob for the node radius slider: a dark disc with an accent ring and an accent centre dot.
     */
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

        radiusKnobIcon = g;
    }

    /**
     * Rebuilds graph and anchorPoints from r0.txt and r1.txt as written by saveLayout. Each r0
     * line gives rest x, rest y, target x and target y; each r1 line gives ten anchor values. Both
     * files must exist, and their line counts must agree so node i matches row i.
     */
    private void loadData() {

        final File dataDir = new File(Mls.findExternalStorageDir(), "Pictures/Warp Labs/.cache");
        final String[] pointLines = loadStrings(dataDir + "/r0.txt");

        graph = new WarpMesh();

        for (int i = 0; i < pointLines.length; i++) {
            final String[] pair = pointLines[i].split("@");
            final PVector a = new PVector(parseFloat(pair[0]), parseFloat(pair[1]));
            final PVector b = new PVector(parseFloat(pair[2]), parseFloat(pair[3]));
            // Nodes are added in file order, so indexes match the order they were saved in.
            graph.addPoint(a, b);
        }

        final String[] anchorLines = loadStrings(dataDir + "/r1.txt");
        anchorPoints = new float[anchorLines.length][10];

        for (int i = 0; i < anchorLines.length; i++) {
            final String[] values = anchorLines[i].split("@");
            anchorPoints[i][0] = parseFloat(values[0]);
            anchorPoints[i][1] = parseFloat(values[1]);
            anchorPoints[i][2] = parseFloat(values[2]);
            anchorPoints[i][3] = parseFloat(values[3]);
            anchorPoints[i][4] = parseFloat(values[4]);
            anchorPoints[i][5] = parseFloat(values[5]);
            anchorPoints[i][6] = parseFloat(values[6]);
            anchorPoints[i][7] = parseFloat(values[7]);
            anchorPoints[i][8] = parseFloat(values[8]);
            anchorPoints[i][9] = parseFloat(values[9]);
        }

        // Asks draw to rebuild the grid from the loaded mesh.
        dataReady = 1;
    }

    /**
     * Draws the save icon's mask on black: a white rounded square with black cut-outs (a circle, a
     * corner triangle and a top rectangle).
     */
    private void createSaveIcon(int size) {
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

        saveIconMask = g;

        // The mask graphic is handed to createMaskBuffer, then its renderer cache entry and the
        // field are dropped, so it is only needed for that call.
        createMaskBuffer(size, 1);

        this.g.removeCache(saveIconMask);
        saveIconMask = null;
    }

    /**
     * Builds the node-mode footer. Child indexes are used elsewhere. 1 is the right-hand drag pad,
     * recoloured 14, 60 or 80 for no selection, selected and dragging. 2 is the radius row, 3 the
     * angle row, 4 the mode square, and 7 the accent centre marker of the angle track, recoloured
     * when the accent changes.
     */
    private void buildNodeFooter() {
        nodeFooterShape = createShape(GROUP);
        PShape s;

        final float p = unitSize / 8;
        final float h = (3f * p) / 2f;
        // Same length as angleRange in drawControls.
        final float trackWidth = width / 2 - h + p / 2f - p * 4f;

        final float cornerRadius = ceil(((3 * unitSize) / 160)) << 1;

        fill(palette[2]);
        s = createShape(RECT, 0, height - footerHeight, width, footerHeight);
        nodeFooterShape.addChild(s);

        fill(14);

        // The pad begins one unit right of the centre, the same boundary mousePressed uses for pad
        // drags.
        final float rightPanelX = (width / 2) + (p / 2f);

        s = createShape(RECT, rightPanelX + unitSize, height - footerHeight + p, width / 2 - h - unitSize, footerHeight - 2f * p, cornerRadius);
        nodeFooterShape.addChild(s);


        fill(33);

        s = createShape(RECT, p, height - footerHeight + p, width / 2 - h + unitSize, footerHeight / 2 - h, cornerRadius);
        nodeFooterShape.addChild(s);
        s = createShape(RECT, footerHeight / 2 + p - p / 2f, height - footerHeight / 2 + p / 2f, width / 2 - h + p / 2f, footerHeight / 2 - h, cornerRadius);
        nodeFooterShape.addChild(s);
        s = createShape(RECT, p, height - footerHeight / 2 + p / 2f, footerHeight / 2 - h, footerHeight / 2 - h, cornerRadius);
        nodeFooterShape.addChild(s);
        fill(80);
        s = createShape(RECT, 3f * p, this.height - this.footerHeight * 3 / 4 + p / 4f - iconSize / 6, width / 2 - 5.5f * p + this.unitSize,
            iconSize / 3);
        nodeFooterShape.addChild(s);
        s = createShape(RECT, 3f * p + footerHeight / 2 - p / 2f, this.height - this.footerHeight / 4 - p / 4f - iconSize / 6, trackWidth, iconSize / 3);
        nodeFooterShape.addChild(s);
        fill(palette[4]);
        // Marker at the middle of the angle track, where the angle or twist value is zero.
        s = createShape(RECT, p + footerHeight / 2 - p / 2f + (width / 2 - h + p / 2f) / 2f - iconSize / 2,
            this.height - this.footerHeight / 4 - p / 4f - iconSize / 2, iconSize, iconSize);
        nodeFooterShape.addChild(s);

        fill(22);

        s = createShape(RECT, 0, height - footerHeight - 1, width, 2);
        nodeFooterShape.addChild(s);
    }

    /**
     * Gear icon: a thick ring with six teeth, each drawn after turning another sixth of a circle.
     */
    private void createSettingsIcon(int size) {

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

        settingsIcon = g;

    }

    /**
     * Creates every icon at sizes derived from unitSize. Each size is twice an integer division,
     * so it is even; with unitSize 160, baseSize is 76. palette must already be set, because
     * several images read palette[4].
     */
    private void buildIcons() {
        final int baseSize = ceil(((38 * unitSize) / 160)) << 1;
        final int iconSizeLarge = ceil(((40 * unitSize) / 160)) << 1;
        final int elementSizeSmall = ceil(((28 * unitSize) / 160)) << 1;
        final int elementSizeSmallest = ceil(((16 * unitSize) / 160)) << 1;
        final int elementSizeTiny = ceil(((32 * unitSize) / 160)) << 1;
        final int elementSizeMicro = ceil(((10 * unitSize) / 160)) << 1;
        final int elementSizeNano = ceil(((16 * unitSize) / 160)) << 1;
        final int saveOptionWidth = ceil(((140 * unitSize) / 160)) << 1;
        final int saveOptionHeight = ceil(((140 * unitSize) / 160 * 412) / 512) << 1;

        createDotsIcon(baseSize);

        createSettingsIcon(baseSize);

        buildEditIcon(baseSize);

        buildViewOriginalIcon(baseSize);

        buildGridIcon(baseSize);

        createSpiralIcon(baseSize);

        buildAngleIcon(baseSize);

        buildPhotoIcon(baseSize);

        // createSaveIcon also produces saveIcon through createMaskBuffer.
        createSaveIcon(baseSize);

        createCheckIcon(baseSize);

        createColorMarkIcon(baseSize);

        createArrowIcon(baseSize);

        createShareIcon(baseSize);

        buildOpenIcon(iconSizeLarge);

        buildWeightIcon(baseSize);

        createResizeIcon(baseSize);

        createRingIcon(elementSizeSmall);

        // knobIcon is created here; setup and draw compute iconSize from its width right after
        // this call.
        createCircleIcon(elementSizeSmallest);

        createEditNodeImage(elementSizeTiny);

        createNodeDot(elementSizeMicro, 0);
        createNodeRing(elementSizeNano, 0);
        createNodeDot(elementSizeMicro, 1);
        createNodeRing(elementSizeNano, 1);

        // Sized 2 × unitSize + unitSize/8, so the ring of diameter 2 × unitSize fits with room for
        // its stroke.
        buildRingIcon2(round(2 * unitSize) + unitSize / 8);

        buildSaveOptionImage(saveOptionWidth, saveOptionHeight);

    }

    /**
     * Share icon: three dots joined by two lines.
     */
    private void createShareIcon(int size) {
        PGraphics graphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        graphics.beginDraw();
        float opacity = 255;
        graphics.stroke(-1, opacity);
        graphics.strokeWeight(graphics.width * 16 / 192);
        int side = graphics.width;
        graphics.line(side * 384 / 512, side * 106 / 512, side * 128 / 512, side * 256 / 512);
        graphics.line(side * 128 / 512, side * 256 / 512, side * 384 / 512, side * 406 / 512);
        graphics.noStroke();
        graphics.fill(-1, opacity);
        float dotSize = side * 128 / 512;
        graphics.ellipse(side * 384 / 512, side * 106 / 512, dotSize, dotSize);
        graphics.ellipse(side * 384 / 512, side * 406 / 512, dotSize, dotSize);
        graphics.ellipse(side * 128 / 512, side * 256 / 512, dotSize, dotSize);
        graphics.endDraw();
        shareIcon = graphics;
    }

    // Bottom sliders: global mesh settings, or the selected anchor's radius and angle/twist
    private void drawControls() {
        float pad = unitSize / 8;
        float halfWidth = width / 2;
        float knobOffset = pad * 3.0F;
        float halfKnob = knobOffset / 2.0F;
        float halfPad = pad / 2.0F;
        // Half of this track is how far the angle or twist slider reaches each way from its
        // centre. With width 1080 and pad 12 it is 480, so ±240 pixels.
        float angleRange = halfWidth - halfKnob + halfPad - pad * 4.0F;
        // Screen x of the angle slider's centre, its zero point.
        float angleSliderX = footerHeight / 2 + pad - halfPad + (width / 2 - halfKnob + halfPad) / 2.0F;
        PImage icon;
        float iconX;
        float iconY;
        // Mesh mode (editMode 1) shows weight and falloff, node mode (-1) shows the selected node,
        // and other values draw nothing.
        if (editMode != -1) {
            if (editMode != 1) {
                return;
            }
            float trackLength = width - footerHeight / 2 - halfPad - knobOffset;
            if (draggingWeight == 1) {
                // The knob's current offset plus the finger's motion is mapped back to a value, so
                // dragging anywhere in the row moves the knob by the finger's delta. Example: with
                // a trackLength of 1000, weight 1 sits at offset 500, and a 100-pixel move gives
                // 1.2.
                float knobX = PApplet.map(weightPower, 0.0F, 2.0F, 0.0F, trackLength);
                float value = weightPower = PApplet.constrain(PApplet.map(knobX + footerHeight / 2 + halfPad + mouseX - pmouseX,
                        footerHeight / 2 + halfPad, width - knobOffset, 0.0F, 2.0F), 0.0F, 2.0F);
                graph.setWeightPower(value);
                meshDirty = 1;
            }
            if (draggingFalloff == 1) {
                float knobX = PApplet.map(falloff, 1.0F, 4.0F, 0.0F, trackLength);
                float value = falloff = PApplet.constrain(PApplet.map(knobX + footerHeight / 2 + halfPad + mouseX - pmouseX,
                        footerHeight / 2 + halfPad, width - knobOffset, 1.0F, 4.0F), 1.0F, 4.0F);
                graph.setFalloff(value);
                meshDirty = 1;
            }
            // Footer background, then each track filled up to its value.
            shape(meshFooterShape);
            fill(palette[4]);
            float trackX = footerHeight / 2 + halfPad;
            float topRowY = height - footerHeight * 3 / 4;
            float quarterPad = pad / 4.0F;
            rect(trackX, topRowY + quarterPad - iconSize / 6,
                    PApplet.map(weightPower, 0.0F, 2.0F, 0.0F, width - footerHeight / 2 - halfPad - knobOffset), iconSize / 3);
            rect(footerHeight / 2 + halfPad, height - footerHeight / 4 - quarterPad - iconSize / 6,
                    PApplet.map(falloff, 1.0F, 4.0F, 0.0F, width - footerHeight / 2 - halfPad - knobOffset), iconSize / 3);
            float alphaMarkX = footerHeight / 2 + halfPad + trackLength / 2.0F;
            float densityMarkX = footerHeight / 2 + halfPad + trackLength / 3.0F;
            // Above its default, the bar hides the default marker, so the marker is drawn again on
            // top.
            if (weightPower > 1.0F) {
                fill(palette[4]);
                rect(alphaMarkX - iconSize / 2, height - footerHeight * 3 / 4 + quarterPad - iconSize / 2, iconSize, iconSize);
                fill(33);
                rect(alphaMarkX - iconSize / 6, height - footerHeight * 3 / 4 + quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
            }
            if (falloff > 2.0F) {
                fill(palette[4]);
                rect(densityMarkX - iconSize / 2, height - footerHeight / 4 - quarterPad - iconSize / 2, iconSize, iconSize);
                fill(33);
                rect(densityMarkX - iconSize / 6, height - footerHeight / 4 - quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
            }
            tint(palette[4]);
            // Knobs are placed with the same mapping as the drag code above.
            float alphaKnobX = PApplet.map(weightPower, 0.0F, 2.0F, footerHeight / 2 + halfPad, width - knobOffset);
            image(knobIcon, alphaKnobX, height - footerHeight * 3 / 4 + quarterPad);
            float densityKnobX = PApplet.map(falloff, 1.0F, 4.0F, footerHeight / 2 + halfPad, width - knobOffset);
            image(knobIcon, densityKnobX, height - footerHeight / 4 - quarterPad);
            image(weightIcon, (footerHeight / 2 - halfKnob) / 2.0F + pad, height - footerHeight * 3 / 4 + quarterPad);
            icon = resizeIcon;
            iconX = pad + (footerHeight / 2 - halfKnob) / 2.0F;
            iconY = height - footerHeight / 4 - quarterPad;
            image(icon, iconX, iconY);
        } else {
            shape(nodeFooterShape);
            // Lights the mode square while it is pressed and no slider or pad is being dragged.
            if (pressZone == 2 && nodeSlider == -1 && draggingPad == -1 && mouseX < unitSize && mouseY > height - footerHeight / 2) {
                fill(47);
                rect(pad, height - footerHeight / 2 + halfPad, footerHeight / 2 - halfKnob, footerHeight / 2 - halfKnob, 3.0F);
            }
            int selected = selectedIndex;
            if (selected != -1) {
                // Finger motion is divided by dragDivisor (2 by default) for finer anchor
                // control.
                float dragDelta = (mouseX - pmouseX) / dragDivisor;
                if (nodeSlider == 1) {
                    float[] anchor = anchorPoints[selected];
                    // Slot 2 is the radius knob's offset in pixels; dragging adds the reduced
                    // finger delta.
                    float radius = anchorPoints[selected][2] + dragDelta;
                    float halfScreen = width / 2;
                    float radiusOffset = 5.5F * pad;
                    // Slot 2 is the radius knob position in pixels, capped at width/2 − 5.5·pad +
                    // unitSize.
                    anchor[2] = PApplet.constrain(radius, 0.0F, halfScreen - radiusOffset + unitSize);
                    int diagonal = PApplet.round(PApplet.dist(0.0F, 0.0F, sourceImage.width, sourceImage.height));
                    // The knob offset maps to a radius from -50 up to the image diagonal. Example:
                    // with width 1080, unitSize 100 and pad 12 the track is 574 long; a 4000 ×
                    // 3000 image has a diagonal of 5000, so halfway gives about 2475. Near zero
                    // the radius is negative, so slot 9 becomes -1 below and no circle is drawn.
                    anchorPoints[selected][4] = PApplet.map(anchorPoints[selected][2], 0.0F, width / 2 - radiusOffset + unitSize, -50.0F, diagonal);
                    anchorPoints[selected][3] = anchorPoints[selected][4] * anchorPoints[selected][4];
                    meshDirty = 1;
                }
                if (nodeSlider == 2) {
                    if (fishOrTwirl == -1) {
                        float[] anchor = anchorPoints[selected];
                        float angle = anchorPoints[selected][5] + dragDelta;
                        float minOffset = -angleRange / 2.0F;
                        float maxOffset = angleRange / 2.0F;
                        anchor[5] = PApplet.constrain(angle, minOffset, maxOffset);
                        // Slot 6 is the angle: the ± range of slot 5 maps to ±2π, so with a reach
                        // of 240, an offset of 120 pixels gives π.
                        anchorPoints[selected][6] = PApplet.map(anchorPoints[selected][5], minOffset, maxOffset, -TWO_PI, TWO_PI);
                    } else {
                        float[] anchor = anchorPoints[selected];
                        float twist = anchorPoints[selected][7] + dragDelta;
                        float minOffset = -angleRange / 2.0F;
                        float maxOffset = angleRange / 2.0F;
                        anchor[7] = PApplet.constrain(twist, minOffset, maxOffset);
                        float limit = PApplet.exp(1.0F) - 1.0F;
                        // Twist is capped at ±(e - 1), about ±1.718.
                        anchorPoints[selected][8] = PApplet.map(anchorPoints[selected][7], minOffset, maxOffset, -limit, limit);
                    }
                    meshDirty = 1;
                }
                // Slot 9 records which transforms the anchor applies: -1 none, 0 rotation, 1 twist, 2 both
                if (anchorPoints[selected][4] > 0.0F) {
                    anchorPoints[selected][9] = -1.0F;
                    if (anchorPoints[selected][6] != 0.0F) {
                        anchorPoints[selected][9] = 0.0F;
                    }
                    if (anchorPoints[selected][8] != 0.0F) {
                        anchorPoints[selected][9] = 1.0F;
                    }
                    if (anchorPoints[selected][6] != 0.0F && anchorPoints[selected][8] != 0.0F) {
                        anchorPoints[selected][9] = 2.0F;
                    }
                } else {
                    anchorPoints[selected][9] = -1.0F;
                }
                fill(palette[4]);
                float topRowY = height - footerHeight * 3 / 4;
                float quarterPad = pad / 4.0F;
                // Radius track filled from its start up to the knob.
                rect(knobOffset, topRowY + quarterPad - iconSize / 6, anchorPoints[selected][2], iconSize / 3);
                image(radiusKnobIcon, anchorPoints[selected][2] + knobOffset, height - footerHeight * 3 / 4 + quarterPad);
                tint(palette[4]);
                PImage modeIcon;
                // Bottom row: a bar from the centre to the knob, then the centre marker and the
                // knob.
                if (fishOrTwirl == -1) {
                    beginShape();
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchorPoints[selected][5] + angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchorPoints[selected][5] + angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    endShape(CLOSE);
                    fill(33);
                    if (nodeSlider == 2) {
                        fill(47);
                    }
                    rect(angleSliderX - iconSize / 6, height - footerHeight / 4 - quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
                    image(knobIcon, anchorPoints[selected][5] + angleSliderX, height - footerHeight / 4 - quarterPad);
                    modeIcon = angleIcon;
                } else {
                    beginShape();
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchorPoints[selected][7] + angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchorPoints[selected][7] + angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    endShape(CLOSE);
                    fill(33);
                    if (nodeSlider == 2) {
                        fill(47);
                    }
                    rect(angleSliderX - iconSize / 6, height - footerHeight / 4 - quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
                    image(knobIcon, anchorPoints[selected][7] + angleSliderX, height - footerHeight / 4 - quarterPad);
                    modeIcon = spiralIcon;
                }
                image(modeIcon, pad + (footerHeight / 2 - halfKnob) / 2.0F, height - footerHeight / 4 - quarterPad);
            } else {
                // No node selected: grey knobs at their zero positions.
                tint(80);
                float topRowY = height - footerHeight * 3 / 4;
                float quarterPad = pad / 4.0F;
                image(knobIcon, knobOffset, topRowY + quarterPad);
                image(knobIcon, angleSliderX, height - footerHeight / 4 - quarterPad);
                icon = fishOrTwirl == -1 ? angleIcon : spiralIcon;
                iconX = pad + (footerHeight / 2 - halfKnob) / 2.0F;
                iconY = height - footerHeight / 4 - quarterPad;
                image(icon, iconX, iconY);
            }
        }
        noTint();
    }

    /**
     * Spiral icon for twist mode. It places points every π/3 for 2.5 turns, since the loop stops
     * before 5π (about 15.708), with the radius growing by 14.8/512 of the size per radian. The
     * curve is mirrored and turned by about -128.6 degrees.
     */
    private void createSpiralIcon(int size) {
        PGraphics graphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        graphics.smooth(8);
        graphics.beginDraw();
        float center = size / 2;
        graphics.translate(center, center);
        graphics.rotate(-2.243995F);
        graphics.scale(-1.0F, 1.0F);
        graphics.stroke(255);
        graphics.strokeWeight(size / 12);
        graphics.noFill();
        graphics.beginShape();
        // Spiral whose radius grows linearly with the angle
        for (float angle = 0.0F; angle < 15.707964F; angle += 1.0471976F) {
            float cos = PApplet.cos(angle);
            float radius = size * angle * 14.8F / 512.0F;
            graphics.curveVertex(cos * radius, PApplet.sin(angle) * radius);
        }
        graphics.endShape();
        graphics.endDraw();
        spiralIcon = graphics;
    }

    /**
     * Divides the ease values by 1.4 each frame, and the offsets snap to 0 once under one pixel.
     * Example: an offset of 100 falls to 71.4, then 51, and reaches zero after 14 frames.
     * easeScale is only divided, never snapped.
     */
    private void decayVelocity() {
        easeScale /= 1.4F;
        easeOffsetX /= 1.4F;
        easeOffsetY /= 1.4F;
        if (easeOffsetX > -1.0F && easeOffsetX < 1.0F) {
            easeOffsetX = 0.0F;
        }
        if (easeOffsetY > -1.0F && easeOffsetY < 1.0F) {
            easeOffsetY = 0.0F;
        }
    }

    /**
     * Outline ring textured around the loupe.
     */
    private void buildRingIcon2(int size) {
        PGraphics graphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        graphics.smooth(8);
        graphics.beginDraw();
        graphics.noFill();
        graphics.stroke(255, 255);
        // The stroke is 1/46 of the icon size.
        graphics.strokeWeight(size / 46);
        float center = size / 2;
        // The ring diameter is 2·unitSize, independent of the icon size argument.
        graphics.ellipse(center, center, PApplet.round(unitSize * 2), PApplet.round(unitSize * 2));
        graphics.endDraw();
        ringIcon = graphics;
    }

    /**
     * Writes sourceImage into the .cache folder so setup can resume the session; runs from
     * SaveImageTask.
     */
    private static void saveImage() {
        if (sourceImage != null) {
            File targetFile = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache");
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            // The cached copy is always named "a", with a .jpg extension only when imageExtension is
            // "jpg"; imageExtension must be set whenever sourceImage is non-null.
            String savePath = targetFile + "/a.png";
            if (imageExtension.equals("jpg")) {
                savePath = targetFile + "/a.jpg";
            }
            // Overwrites the previous cached picture.
            sourceImage.save(savePath);
        }
    }

    /**
     * Per-frame loop. It rebuilds the layout after a width change, applies pan and drag state to
     * the mesh, and rebuilds the grid when asked. It then draws the image, nodes, footer and
     * active screen, and runs a pending export.
     */
    @Override
    @Keep
    public void draw() {
        // Recompute layout whenever the screen width changes
        float lastWidth = layoutSize.x;
        // layoutSize holds the last laid-out width and height; a width change (rotation or first
        // frame) triggers the full layout rebuild below.
        if (lastWidth != width) {
            // dialogMode becomes 2 when the screen got wider or largeScreen is 1, otherwise 1.
            if (!(lastWidth < width) && largeScreen != 1) {
                dialogMode = 1;
            } else {
                dialogMode = 2;
            }
            // A square screen counts as portrait (orientation 1).
            if (width <= height) {
                orientation = 1;
            } else {
                orientation = 0;
            }
            // Saved so a resumed session can detect an orientation change.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", orientation).apply();

            TypedArray array = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            // All UI metrics derive from the theme action bar height; unitSize is its rounded
            // pixel value, e.g. 56 px gives footerHeight 112 and panelWidth 336.
            actionBarHeight = (int) array.getDimension(0, 0.0F);
            array.recycle();
            unitSize = round(actionBarHeight);
            textSize(round(unitSize / 4));
            footerHeight = round(unitSize * 2);
            margin = unitSize;
            panelWidth = unitSize * 6;
            // panelWidth shrinks to the screen width on narrow screens.
            if (width < panelWidth) {
                panelWidth = width;
            }

            // The loupe buffer and every icon are rebuilt for the new unitSize.
            int bufferSize = round(unitSize * 2);
            magnifier = createGraphics(bufferSize, bufferSize, "processing.opengl.PGraphics3D");
            magnifier.hint(8);
            magnifier.hint(4);
            buildIcons();

            // knobIcon.width × 245/512 is about the knob's radius r, and r·√2 is the side of the
            // square inside that circle. Rounding down to a multiple of 6 keeps iconSize/3 and
            // iconSize/6 whole. Example: a knob 32 wide gives r = 15, then 21.2, rounded to 21, so
            // iconSize is 18.
            int diagonal = round(sqrt(pow(knobIcon.width * 245 / 512, 2.0F) / 2.0F) * 2.0F);
            iconSize = constrain(diagonal - diagonal % 6, 6, diagonal);

            createTopBar();
            buildNodeFooter();

            buildMeshFooter();
            buildTabBar();
            buildSliderShape();
            // Keeps the drag pad showing a selection after the footer is rebuilt.
            if (selectedIndex != -1) {
                nodeFooterShape.getChild(1).setFill(color(60));
            }
            float pad = unitSize / 8;
            // Maps cellCount from 3..3600 linearly onto a track between unitSize+pad and
            // width−unitSize−pad.
            sliderX = map(cellCount, 3.0F, 3600.0F, unitSize + pad, width - unitSize - pad);

            // The slider offsets in anchor slots 2, 5 and 7 depend on width, so they are
            // recomputed for the new layout from the values stored in slots 4, 6 and 8.
            if (sourceImage != null) {
                int imageDiagonal = round(dist(0.0F, 0.0F, sourceImage.width, sourceImage.height));
                float angleRange = width / 2 - 3.0F * pad / 2.0F + pad / 2.0F - 4.0F * pad;
                // Map the stored anchor values back onto the slider positions
                for (int i = 0; i < anchorPoints.length; i++) {
                    // Inverse of the radius mapping in drawControls.
                    anchorPoints[i][2] = map(anchorPoints[i][4], -50.0F, imageDiagonal, 0.0F, width / 2 - 5.5F * pad + unitSize);
                    float minOffset = -angleRange / 2.0F;
                    float maxOffset = angleRange / 2.0F;
                    anchorPoints[i][5] = map(anchorPoints[i][6], -TWO_PI, TWO_PI, minOffset, maxOffset);
                    float twistLimit = exp(1.0F) - 1.0F;
                    anchorPoints[i][7] = map(anchorPoints[i][8], -twistLimit, twistLimit, minOffset, maxOffset);
                }

                float wMax = width - margin;
                float hMax = height - unitSize - footerHeight - margin;
                // Fits the image inside the area between the top bar and the footer, leaving a
                // margin margin: width-limited if the area is relatively taller than the
                // image, height-limited otherwise.
                if (hMax / wMax >= (float) sourceImage.height / sourceImage.width) {
                    displayScale = scale = wMax / sourceImage.width;
                } else {
                    displayScale = scale = hMax / sourceImage.height;
                }
                // The view returns to fit and centre, and is saved so a resumed session starts
                // there.
                offsetX = width / 2;
                offsetY = (height - unitSize - footerHeight) / 2 + unitSize;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
            }

            // Records the size so this block runs once per change.
            layoutSize = new PVector(width, height);

            frameRate(60.0F);
            hint(8);
            hint(4);
            ortho();
        }

        // Canvas background, repainted every frame.
        background(palette[0]); //bottom layer background

        if (sourceImage != null) {
            // A pinch cancels any node selection and darkens the drag pad.
            if (gestureState == 2 && selectedIndex != -1) {
                draggingOrigin = false;
                draggingTarget = false;
                selectedIndex = -1;
                selectedNode = -1;
                nodeFooterShape.getChild(1).setFill(color(14));
            }

            // Panning follows the finger in node mode, but not during a pinch.
            if (editMode == -1 && panning == 1 && gestureState != 2) {
                offsetX += mouseX - pmouseX;
                offsetY += mouseY - pmouseY;
            }

            if (selectedNode >= 0 && editMode == -1) {
                if (draggingOrigin) {
                    PVector restPos = graph.getRestPosition(selectedNode);
                    // Screen-pixel motion is divided by the current scale and dragMode to get
                    // image-space motion.
                    float restDeltaX = (mouseX - pmouseX) / scale / dragMode;
                    float restDeltaY = (mouseY - pmouseY) / scale / dragMode;
                    // The rest position in the mesh and the anchor's slots 0 and 1 move together,
                    // so the link and the rest dot follow.
                    graph.setRestPosition(selectedNode, restPos.x + restDeltaX, restPos.y + restDeltaY);
                    anchorPoints[selectedNode][0] += restDeltaX;
                    anchorPoints[selectedNode][1] += restDeltaY;
                }
                if (draggingTarget) {
                    PVector position = graph.getPosition(selectedNode);
                    float moveX = mouseX - pmouseX;
                    float moveY = mouseY - pmouseY;
                    float targetDeltaX = moveX / scale / dragMode;
                    float targetDeltaY = moveY / scale / dragMode;
                    // anchorPoints stores no target, so only the mesh changes here.
                    graph.setPosition(selectedNode, position.x + targetDeltaX, position.y + targetDeltaY);
                }
            }

            // Any of these conditions asks for a grid rebuild this frame.
            if (draggingOrigin || draggingTarget || frameCount == 1 || dataReady == 1 || meshDirty == 1 || draggingPad == 1 || delay != 0) {
                // Uses the background task while dragging, to keep the frame responsive, and
                // rebuilds synchronously on the first frame, on page 3, while a save action or the
                // delay countdown is pending, or while SaveLayoutTask holds busy.
                if (dialogStep != 3 && syncRebuild == 0 && frameCount != 1 && delay == 0 && busy == 0) {
                    // taskState is 1 from onPreExecute until onPostExecute, so at most one
                    // RebuildMeshTask is started at a time from here.
                    if (taskState == -1) {
                        new RebuildMeshTask().execute();
                    }
                } else {
                    // Inline rebuild, so the grid is current before it is drawn below.
                    rebuildMesh();
                    if (delay == 1) delay = 2;
                    else if (delay == 2) delay = 0;
                    syncRebuild = 0;
                }
            }

            // Ease values shrink before they are applied.
            decayVelocity();
            pushMatrix();
            // Image, grid and nodes share one transform, so they pan and zoom together.
            translate(offsetX + easeOffsetX, offsetY + easeOffsetY, -40.0F);
            scale(scale + easeScale);
            drawTexturedGrid();
            drawGrid();
            drawNodes();
            popMatrix();
        }
        // Footer controls are drawn even without an image.
        drawControls();
        if (showHint == 1) drawAddRemoveHint();
        switch (dialogStep) {
            case 0:
                // Render background shape
                shape(topBarShape);
                // Draw the main toolbar
                drawToolbar();
                // The loupe appears only in mesh mode, while a finger is on the canvas and no
                // pinch is running.
                if (editMode == 1 && pressZone == 1 && gestureState != 2) {
                    drawMagnifier();
                }
                break;
            case 1:
                shape(topBarShape);
                drawMenu();
                break;
            case 2:
                drawTabBar();
                break;
            case 3:
                drawSlider();
                break;
            case 4:
                drawSaveDialog();
                break;
            case 5:
                drawSettings();
                break;
            case 6:
                drawSavedDialog();
                break;
            default:
                break;
        }

        // exportFrame counts frames once set to 0: the export runs on the frame where it reaches 1,
        // then it returns to -1.
        if (exportFrame == 1) {
            // Runs on the sketch thread inside draw, so this frame waits for the export to finish.
            exportImage();
            exportFrame = -1;
        }
        if (exportFrame >= 0) {
            exportFrame += 1;
        }
    }


    /**
     * The back key closes any open screen or mesh mode and returns to the node editor with the
     * grid off. With nothing open, or with no image, the app goes to the background.
     */
    @Override
    public void keyPressed() {
        // Android back key
        if (key == CODED && keyCode == KeyEvent.KEYCODE_BACK) {
            if ((dialogStep != 0 && sourceImage != null) || (editMode == 1 && sourceImage != null)) {
                // keyCode is overwritten so later handling no longer sees the back key.
                keyCode = 1;
                dialogStep = 0;
                editMode = -1;
                showGrid = -1;
                fadeDirection = 1;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
            } else {
                // moveTaskToBack keeps the activity alive instead of finishing it.
                getActivity().moveTaskToBack(true);
            }
        }
    }

    /**
     * Starts a touch. It records the press point, sets pressZone, and starts whatever that zone
     * allows: a node pick or pan on the canvas, view-original on the right button, the footer
     * sliders, or the cell slider drag.
     */
    @Override
    public void mousePressed() {
        draggingOrigin = false;
        draggingTarget = false;
        selectedNode = -1;
        showHint = -1;
        pressPosition.x = mouseX;
        pressPosition.y = mouseY;
        // In a dialog or the menu, zone 0 is the panel's own rectangle and zone 1 everything else;
        // the heights match what each screen draws.
        if (dialogStep >= 4 || dialogStep == 1) {
            if (dialogStep == 4) {
                float bound1 = panelWidth;
                // Save dialog height: footerHeight plus 5/4 unit, as in drawSaveDialog.
                float bound2 = unitSize * 5 / 4 + footerHeight;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    pressZone = 0;
                } else {
                    pressZone = 1;
                }
            } else if (dialogStep == 5) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 6;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    pressZone = 0;
                } else {
                    pressZone = 1;
                }
            } else if (dialogStep == 6) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 3;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    pressZone = 0;
                } else {
                    pressZone = 1;
                }
            } else if (dialogStep == 1) {
                if (mouseX < unitSize * 3 && mouseY < unitSize) {
                    pressZone = 0;
                } else {
                    pressZone = 1;
                }
            }
        } else if (mouseY < unitSize) {
            // Outside dialogs, the zones are the top bar, the canvas between the bars, and the
            // footer.
            pressZone = 0;
        } else if (mouseY >= unitSize && mouseY < height - footerHeight) {
            pressZone = 1;
        } else {
            pressZone = 2;
            if (selectedIndex == -1 && editMode == -1) {
                // Toasts are made on the UI thread, not the sketch thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getActivity(), "No Node Selected.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, round(height - footerHeight * 3 / 4));
                        toast.show();
                    }
                });
            }
        }

        if (dialogStep == 0) {
            if (pressZone == 1) {
                fadeDirection = 1;
                if (fadeAlpha < 0) {
                    fadeAlpha = 0;
                }
                // Node picks wait until the nodes have fully faded in, and happen only in node
                // mode.
                if (fadeAlpha >= 255 && editMode == -1 && frameCount > 1) {
                    // Searches in image units around the touch, within 1.25 units of screen
                    // distance. The result holds the node index in slot 2, negative for none, and
                    // in slot 3 whether the rest point (0) or the target was nearest.
                    float[] tempSearch = graph.findClosestPoints(new PVector((mouseX - offsetX) / scale, (mouseY - offsetY) / scale), unitSize * 1.25f / scale);
                    if (tempSearch[2] >= 0) {
                        selectedNode = round(tempSearch[2]);
                        selectedIndex = selectedNode;
                        if (tempSearch[3] == 0) {
                            draggingOrigin = true;
                            curveSide = 0;
                        } else {
                            draggingTarget = true;
                            curveSide = 1;
                        }
                        nodeFooterShape.getChild(1).setFill(color(80));
                    } else {
                        selectedIndex = -1;
                        // A touch on empty canvas clears the selection and starts a pan.
                        panning = 1;
                        nodeFooterShape.getChild(1).setFill(color(14));
                    }
                }
            } else if (pressZone == 0) {
                // Holding the rightmost button shows the unwarped image and hides the nodes until
                // release.
                if (mouseX > width - unitSize) {
                    showOriginal = 1;
                    fadeDirection = -1;
                    syncRebuild = 1;
                    if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                    }
                    dataReady = 1;
                }
            } else if (pressZone == 2) {
                if (editMode == -1) {
                    if (selectedNode != -1 || selectedIndex != -1) {
                        // Right of the centre plus one unit is the drag pad. It moves the side
                        // grabbed last, slowed by dragDivisor.
                        if (mouseX > width / 2 + unitSize) {
                            if (curveSide == 1) {
                                draggingTarget = true;
                            } else {
                                draggingOrigin = true;
                            }
                            selectedNode = selectedIndex;
                            draggingPad = 1;
                            dragMode = dragDivisor;
                            nodeFooterShape.getChild(1).setFill(color(80));
                        }
                        // Left half, top row: the radius slider; this also fades the nodes back
                        // in.
                        if (mouseX < width / 2 + unitSize && mouseY < height - footerHeight / 2) {
                            nodeSlider = 1;
                            nodeFooterShape.getChild(2).setFill(color(47));
                            fadeDirection = 1;
                            if (fadeAlpha < 0) {
                                fadeAlpha = 0;
                            }
                        }
                        // Left half, bottom row, past the mode square: the angle or twist slider.
                        if (mouseX > unitSize && mouseX < width / 2 + unitSize && mouseY > height - footerHeight / 2) {
                            nodeSlider = 2;
                            nodeFooterShape.getChild(3).setFill(color(47));
                        }
                    }
                } else {
                    // In mesh mode the nodes fade out while weight (top row) or falloff (bottom
                    // row) is adjusted.
                    fadeDirection = -1;
                    if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                    }
                    if (mouseY < height - footerHeight / 2) {
                        draggingWeight = 1;
                        meshFooterShape.getChild(1).setFill(color(47));
                        meshFooterShape.getChild(7).setFill(color(47));
                    }
                    if (mouseY > height - footerHeight / 2) {
                        draggingFalloff = 1;
                        meshFooterShape.getChild(2).setFill(color(47));
                        meshFooterShape.getChild(8).setFill(color(47));
                    }
                }
            }
        } else if (dialogStep == 3) {
            if (pressZone == 0) {
                // The end buttons of the cell slider page are not part of the track.
                if (mouseX <= unitSize || mouseX >= width - unitSize) {
                } else {
                    draggingCells = 1;
                }
            }
        }
        // onPinch only takes over from state 1.
        gestureState = 1;
    }

    /**
     * Finishes a touch. It sets releaseZone and acts when press and release fall in the same zone.
     * It then saves whatever changed, resets drag state, and clamps the view after a pan or pinch.
     */
    @Override
    public void mouseReleased() {
        // Distance from the press point; under half a unit, the release is a tap candidate.
        float distVar = dist(pressPosition.x, pressPosition.y, mouseX, mouseY);
        float maxDetectDist = unitSize/2;
        if (dialogStep >= 4 || dialogStep == 1) {
            if (dialogStep == 4) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 5 / 4 + footerHeight;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    releaseZone = 0;
                } else {
                    releaseZone = 1;
                }
            } else if (dialogStep == 5) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 6;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    releaseZone = 0;
                } else {
                    releaseZone = 1;
                }
            } else if (dialogStep == 6) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 3;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    releaseZone = 0;
                } else {
                    releaseZone = 1;
                }
            } else if (dialogStep == 1) {
                if (mouseX < unitSize * 3 && mouseY < unitSize) {
                    releaseZone = 0;
                } else {
                    releaseZone = 1;
                }
            }
        } else if (mouseY < unitSize) {
            releaseZone = 0;
        } else if (mouseY >= unitSize && mouseY < height - footerHeight) {
            releaseZone = 1;
        } else {
            releaseZone = 2;
        }

        switch (dialogStep) {
            case 0:
                // A double tap on empty canvas in node mode refits the view.
                if (editMode == -1 && pressZone == 1 && releaseZone == 1) {
                    // A release counts as a tap only if it came within clickTimeMs of the time
                    // stored in releaseTime and the pointer moved less than half a unit.
                    if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                        handleButton(0);
                    }
                }
                // A double tap on a mesh slider row resets it: weight on the top row, falloff on
                // the bottom.
                if (editMode == 1 && pressZone == 2 && releaseZone == 2) {
                    if (mouseY < height - footerHeight / 2) {
                        if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(4);
                        }
                    } else {
                        if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(5);
                        }
                    }
                }


                // A single tap on the canvas in mesh mode removes the node under the finger or
                // adds a new one.
                if (editMode == 1 && pressZone == 1 && releaseZone == 1 && gestureState != 2) {
                    PVector searchPos = new PVector((mouseX - offsetX) / scale, (mouseY - offsetY) / scale);
                    // The mesh's own nearest-point search; its y holds the index of a node within
                    // a quarter unit, or a negative value.
                    PVector searchResult = graph.findNearestPoint(searchPos, unitSize / 4 / scale);
                    float tempSearch = searchResult.y;

                    if (tempSearch >= 0) {
                        selectedNode = round(tempSearch);
                        selectedIndex = selectedNode;
                    }

                    // A tap on an existing node removes it; otherwise a new node is added below
                    boolean skipAddNode = false;
                    // Removal needs more than two nodes, so at least two remain.
                    if (selectedNode >= 0 && graph.getPointCount() > 2) {
                        graph.removePoint(selectedNode);
                        updateAnchors(-1, new PVector(0, 0));
                        if (busy == 0) {
                            new SaveLayoutTask().execute();
                        }
                        // The previous node becomes selected; removing node 0 leaves no selection.
                        selectedIndex = --selectedNode;
                        meshDirty = 1;
                        dataReady = 1;
                    } else if (selectedNode != -1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getActivity(), "Minimum 2 Nodes.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, round(unitSize * 1.2f));
                                toast.show();
                            }
                        });
                        skipAddNode = true;
                    }

                    // meshDirty is 1 right after a removal, so a tap that removes a node never
                    // also adds one.
                    if (meshDirty == -1 && !skipAddNode) {
                        PVector targetPos = new PVector((mouseX - offsetX) / scale, (mouseY - offsetY) / scale);
                        PVector hitResult = graph.warp(targetPos);

                        // If the mesh moves the tapped point by more than √2, the rest point comes
                        // from findNearestPoint; otherwise the tapped point is both rest and
                        // target.
                        if (dist(hitResult.x, hitResult.y, targetPos.x, targetPos.y) > sqrt(2)) {
                            PVector nearestPoint = findNearestPoint(targetPos);
                            graph.addPoint(nearestPoint, targetPos);
                        } else {
                            graph.addPoint(targetPos, targetPos);
                        }

                        // The new node is last, matching the row updateAnchors appends.
                        selectedIndex = graph.getPointCount() - 1;
                        selectedNode = selectedIndex;

                        updateAnchors(1, targetPos);
                        if (busy == 0) {
                            new SaveLayoutTask().execute();
                        }
                        dataReady = 1;
                    }
                }
                if (pressZone == 0 && releaseZone == 0) {
                    if (mouseX < unitSize) {
                        dialogStep = 1;
                        fadeDirection = -1;
                        if (fadeAlpha > 255) {
                            fadeAlpha = 255;
                        }
                    }
                    // Edit button: a tap toggles mesh mode, and a release after its long-press
                    // opens the colour tabs.
                    if (mouseX > width - unitSize * 3 && mouseX < width - unitSize * 2) {
                        if (longPressedButton != 1) {
                            editMode *= -1;
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", editMode).apply();
                        } else {
                            dialogStep = 2;
                        }
                        fadeDirection = 1;
                        if (fadeAlpha < 0) {
                            fadeAlpha = 0;
                        }
                    }
                    // Grid button: a tap toggles the grid, and a release after its long-press
                    // opens the cell slider.
                    if (mouseX > width - unitSize * 2 && mouseX < width - unitSize) {
                        if (longPressedButton != 2) {
                            showGrid *= -1;
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", showGrid).apply();
                        } else {
                            dialogStep = 3;
                            fadeDirection = -1;
                            if (fadeAlpha > 255) {
                                fadeAlpha = 255;
                            }
                        }
                    }
                }
                // Double taps on node footer rows: reset the radius, reset the angle or twist, or
                // move the target back to rest.
                if (pressZone == 2 && releaseZone == 2 && editMode == -1 && selectedIndex != -1) {
                    if (mouseX < width / 2 + unitSize && mouseY < height - footerHeight / 2) {
                        if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(1);
                        }
                    }
                    if (mouseX > unitSize && mouseX < width / 2 + unitSize && mouseY > height - footerHeight / 2) {
                        if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(2);
                        }
                    }
                    if (mouseX > width / 2 + unitSize) {
                        if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(3);
                        }
                    }
                    // A single tap on the mode square switches between angle and twist.
                    if (pressZone == 2 && releaseZone == 2 && nodeSlider == -1 && draggingPad == -1 && mouseX < unitSize && mouseY > height - footerHeight / 2) {
                        fishOrTwirl *= -1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", fishOrTwirl).apply();
                    }
                }
                break;

            case 6:
                // Saved dialog: the header returns to the save dialog, and the rows view or share
                // the export.
                if (pressZone == 0 && releaseZone == 0) {
                    if (mouseY < unitSize) {
                        dialogStep = 4;
                    } else if (mouseY > unitSize && mouseY < unitSize * 2) {
                        viewImage();
                    } else if (mouseY > unitSize * 2 && mouseY < unitSize * 3) {
                        shareImage();
                    }
                }
                break;

            case 1:
                if (pressZone == 0 && releaseZone == 0) {
                    // Menu: settings, the image picker, or the save dialog when an image exists.
                    if (mouseX < unitSize) {
                        dialogStep = 5;
                    }
                    if (mouseX > unitSize && mouseX < unitSize * 2) {
                        openGallery();
                    }
                    if (mouseX > unitSize * 2 && mouseX < unitSize * 3) {
                        if (sourceImage != null) {
                            dialogStep = 4;
                        }
                    }
                }
                break;

            case 2:
                if (pressZone == 0 && releaseZone == 0) {
                    float gridSize = width / 6;
                    // The tab under the finger sets the accent, and the node images built from it
                    // are redrawn.
                    colorIndex = constrain(PApplet.floor(mouseX / gridSize), 0, 5);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("colorSet", colorIndex).apply();
                    palette[4] = accentPalette[colorIndex];

                    int elementSizeTiny = PApplet.ceil((unitSize * 32) / 160) << 1;
                    int elementSizeMicro = PApplet.ceil((unitSize * 10) / 160) << 1;
                    int elementSizeNano = PApplet.ceil((unitSize * 16) / 160) << 1;
                    int elementSizeSmall = PApplet.ceil((unitSize * 28) / 160) << 1;

                    // Sizes match buildIcons.
                    createEditNodeImage(elementSizeTiny);
                    createNodeDot(elementSizeMicro, 0);
                    createNodeRing(elementSizeNano, 0);
                    createNodeDot(elementSizeMicro, 1);
                    createNodeRing(elementSizeNano, 1);
                    createRingIcon(elementSizeSmall);

                    // Child 7 is the centre marker of the angle track.
                    nodeFooterShape.getChild(7).setFill(palette[4]);
                }
                break;

            case 3:
                if (pressZone == 0 && releaseZone == 0) {
                    // The check button closes the slider page unless a drag was in progress.
                    if (draggingCells == -1) {
                        if (mouseX > width - unitSize) {
                            dialogStep = 0;
                            fadeDirection = 1;
                            if (fadeAlpha < 0) {
                                fadeAlpha = 0;
                            }
                        }
                    }
                }
                // A double tap on the slider resets the cell count.
                if (mouseX < width - unitSize && pressZone == 0 && releaseZone == 0) {
                    if (millis()-releaseTime<clickTimeMs && distVar < maxDetectDist) {
                        handleButton(6);
                    }
                }
                break;

            case 4:
                float bound1 = panelWidth;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (pressZone == 0 && releaseZone == 0) {
                    if (mouseY < unitSize) {
                        dialogStep = 1;
                    } else if (mouseX < bound1 / 2) {
                        // The left half picks the full PNG and the right half the cropped JPG;
                        // exportFrame 0 starts the countdown in draw.
                        exportMode = 0;
                        computeBounds(0);
                        exportFrame = 0;
                    } else {
                        exportMode = 1;
                        computeBounds(0);
                        exportFrame = 0;
                    }
                }
                break;

            case 5:
                if (pressZone == 0 && releaseZone == 0) {
                    if (mouseY < unitSize) {
                        dialogStep = 1;
                    } else if (mouseY > unitSize * 3 / 2 && mouseY < unitSize * 5 / 2) {
                        // Settings rows toggle and store their values.
                        moveNodeOrigin *= -1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("moveNodeOrigin", moveNodeOrigin).apply();
                    } else if (mouseY > unitSize * 5 / 2 && mouseY < unitSize * 7 / 2) {
                        // 2 becomes 0 and then 1; 1 becomes 1 and then 2.
                        dragDivisor %= 2;
                        dragDivisor += 1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("hts", dragDivisor).apply();
                    }
                }
                break;
        }
        // Any node move or slider change is written out, unless a save is already pending.
        if ((draggingOrigin || draggingTarget || nodeSlider != -1) && busy == 0) {
            new SaveLayoutTask().execute();
        }

        // Slider values are stored when the drag ends, not every frame.
        if (draggingWeight == 1 || draggingFalloff == 1) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider1Val", weightPower).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider2Val", falloff).apply();
        }
        if (draggingCells == 1) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cells", cellCount).apply();
        }

        // Per-touch state is cleared whatever the touch did.
        nodeSlider = -1;
        draggingCells = -1;
        dragMode = 1;
        longPressedButton = 0;
        if (selectedIndex != -1) {
            nodeFooterShape.getChild(1).setFill(color(60));
        }
        nodeFooterShape.getChild(2).setFill(color(33));
        nodeFooterShape.getChild(3).setFill(color(33));
        nodeFooterShape.getChild(4).setFill(color(33));
        meshFooterShape.getChild(1).setFill(color(33));
        meshFooterShape.getChild(2).setFill(color(33));
        meshFooterShape.getChild(7).setFill(color(33));
        meshFooterShape.getChild(8).setFill(color(33));
        // After a weight or falloff drag, the nodes fade back in from 0.
        if (draggingWeight == 1 || draggingFalloff == 1) {
            draggingWeight = -1;
            draggingFalloff = -1;
            fadeDirection = 1;
            fadeAlpha = 0;
        }
        draggingOrigin = false;
        draggingTarget = false;
        draggingPad = -1;
        // Releasing the view-original button restores the warped grid with an inline rebuild.
        if (showOriginal == 1) {
            showOriginal = -1;
            syncRebuild = 1;
            dataReady = 1;
            if (editMode == 1) {
                fadeDirection = 1;
                fadeAlpha = 0;
            }
        }
        // A touch that starts and ends outside an open screen's panel closes it, when an image is
        // loaded.
        if (releaseZone != 0 && pressZone != 0 && dialogStep != 0 && sourceImage != null) {
            dialogStep = 0;
            fadeDirection = 1;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
            }
        }
        // Only short moves update the tap clock; see releaseTime.
        if (distVar < maxDetectDist) {
            releaseTime = millis();
        }

        // Keep the image inside the visible area after a pan or zoom
        if (gestureState == 2 || panning == 1) {
            float centerX = width >> 1;
            float centerY = height / 2;
            float imgHalfW = sourceImage.width / 2 * scale;
            float imgHalfH = sourceImage.height / 2 * scale;
            centerY = (height - unitSize - footerHeight) / 2 + unitSize;
            float oldOffsetX = offsetX;
            float oldOffsetY = offsetY;

            // Keeps a zoomed image's edges from coming further in than margin/2 from the screen
            // edges. Example: with width 1080, margin 100 and imgHalfW 1000, offsetX stays between
            // 30 and 1050. An image narrower than the free area snaps to the centre.
            float clampZoneX = constrain(centerX - margin / 2, 0, imgHalfW);
            float clampZoneY = constrain(centerY - margin / 2 - unitSize, 0, imgHalfH);
            offsetX = constrain(offsetX - centerX, -imgHalfW + clampZoneX, imgHalfW - clampZoneX) + centerX;
            offsetY = constrain(offsetY - centerY, -imgHalfH + clampZoneY, imgHalfH - clampZoneY) + centerY;

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();

            // The clamp's jump becomes ease offsets, so the image slides into place.
            easeOffsetX = oldOffsetX - offsetX;
            easeOffsetY = oldOffsetY - offsetY;
            // End of a pinch: the state resets, and the tap clock is cleared so the lift is not
            // taken as a tap.
            if (gestureState == 2) {
                gestureState = 0;
                releaseTime = 0;
            }
            if (panning == 1) {
                panning = 0;
            }
        }
        // pressZone is reset to -1 so that the next gesture starts without a press region.
        pressZone = -1;
    }

    /**
     * Receives the picker's choice and starts a fresh session with it, in the same steps as
     * loadSharedImage, and also stores the slider defaults.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 1 is the gallery pick, so a cancelled pick or an empty intent leaves the
        // current image and mesh untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                imageUri = data.getData();
                int rotation = readRotation(imageUri);
                Bitmap imageBitmap = loadScaledBitmap(imageUri, rotation);
                String currType = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContext().getContentResolver().getType(imageUri));
                if (currType == null) {
                    imageExtension = "png";
                } else {
                    imageExtension = currType;
                }
                if (imageExtension.equals("jpg")) {
                    sourceImage = createImage(imageBitmap.getWidth(), imageBitmap.getHeight(), RGB);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cacheType", 0).apply();
                } else {
                    sourceImage = createImage(imageBitmap.getWidth(), imageBitmap.getHeight(), ARGB);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cacheType", 1).apply();
                }
                sourceImage.loadPixels();
                imageBitmap.getPixels(sourceImage.pixels, 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
                sourceImage.updatePixels();
                graph = new WarpMesh();
                float sX = width - margin;
                float sY = height - unitSize - footerHeight - margin;

                // Make scale to fit image to screen and save it
                float areaAspect;
                float imageAspect;
                // Compare the aspect (height/width) of the free area with that of the image. For
                // example, with sX 1000 and sY 1500, areaAspect is 1.5. An image of 2000x1000 has imageAspect
                // 0.5, so its width limits the fit and scale is 1000/2000 = 0.5.
                areaAspect = sY / sX;
                imageAspect = sourceImage.height / (float) (sourceImage.width);
                if (areaAspect >= imageAspect) {
                    // image is shorter
                    scale = sX / sourceImage.width;
                    displayScale = scale;
                } else {
                    // image is taller
                    scale = sY / sourceImage.height;
                    displayScale = scale;
                }

                // Center image in screen and save it
                offsetX = width / 2;
                // Centres the image in the band between the top bar (unitSize) and the bottom bar
                // (footerHeight). The division is in ints, so odd sizes round down.
                offsetY = ((height - unitSize - footerHeight) / 2) + unitSize;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();

                cellCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
                // Maps the cell count from 3..3600 onto the slider track. With unitSize 100 and width
                // 1080, the track runs from 112 to 968, so 750 cells gives about 290.
                sliderX = round(map(cellCount, 3, 3600, unitSize + unitSize / 8, width - unitSize - unitSize / 8));
                initSampleGrid(cellCount);
                fishOrTwirl = -1;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", fishOrTwirl).apply();
                showGrid = -1;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", showGrid).apply();
                weightPower = 1.0f;
                falloff = 2.0f;
                graph.setWeightPower(weightPower);
                graph.setFalloff(falloff);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider1Val", weightPower).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider2Val", falloff).apply();

                anchorPoints = new float[][] { { -sourceImage.width / 2, -sourceImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f }, { sourceImage.width / 2, -sourceImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f },{ sourceImage.width / 2, sourceImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f }, { -sourceImage.width / 2, sourceImage.height / 2, 0f, 0f, 0f, 0f, 0f, 0f, 0f, -1f } };

                for (int i = 0; i < anchorPoints.length; i++) {
                    graph.addPoint(new PVector(anchorPoints[i][0], anchorPoints[i][1]));
                }

                dataReady = 1;
                dialogStep = 0;
                editMode = -1;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", editMode).apply();

                fadeDirection = 1;
                fadeAlpha = 255;

                selectedIndex = 3;
                nodeFooterShape.getChild(1).setFill(color(60));
                rotationAngle = 0;

                // Only the first three launches set showHint.
                if (runCount <= 3) {
                    showHint = 1;
                }
                // The tasks write the shared static taskState. Each sets it to 1 when it starts
                // and back to -1 when it posts "done".
                new RebuildMeshTask().execute();
                new SaveLayoutTask().execute();
                new SaveImageTask().execute();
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

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        gesture = new KetaiGesture(this);
        vibrator = new KetaiVibrate(this);

        showStatusBar = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("showStatusBar", 0);

        if (showStatusBar == 0) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showStatusBar", -1).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("moveNodeOrigin", moveNodeOrigin).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("hts", dragDivisor).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("colorSet", 4).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", -1).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("saveCount", 0).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("runCount", 1).apply();
            showStatusBar = -1;

        } else {
            moveNodeOrigin = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("moveNodeOrigin", -1);
            dragDivisor = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("hts", 2);
            colorIndex = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("colorSet", 4);
            showGrid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("showGrid", -1);

            saveCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("saveCount", 1);

            runCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("runCount", 1);
            runCount++;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("runCount", runCount).apply();

        }

        cacheType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cacheType", -1);
        requestStoragePermission();


        TypedArray actionBarSizeTypedArray = getActivity().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        actionBarHeight = (int) actionBarSizeTypedArray.getDimension(0, 0);
        actionBarSizeTypedArray.recycle();

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);
        float x = dm.heightPixels / dm.ydpi;
        float y = dm.widthPixels / dm.xdpi;
        double diagonal = Math.sqrt(y * y + x * x);
        if (diagonal >= 6.5) {
            dialogMode = 2;
            largeScreen = 1;
        } else {
            dialogMode = 1;
            largeScreen = 0;
        }
        loadSharedImage(getActivity().getIntent());
    }

    @Keep
    public void onLongPress(float x, float y) {
        if (dialogStep == 0 && pressZone == 0) {
            // Long-press buttons are unitSize-wide columns counted from the right edge. The second
            // column from the right sets 2 and the third sets 1.
            if (mouseX > width - unitSize * 2 && mouseX < width - unitSize * 1) {
                longPressedButton = 2;
                vibrator.vibrate(75);
            }
            if (mouseX > width - unitSize * 3 && mouseX < width - unitSize * 2) {
                longPressedButton = 1;
                vibrator.vibrate(75);
            }
            if (mouseX < unitSize && mouseY < unitSize) {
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
            if (gestureState == 1 && sourceImage != null) {
                float picW = focalX - offsetX;
                float picH = focalY - offsetY;
                pinchFocusX = picW / scale;
                pinchFocusY = picH / scale;
                gestureState = 2;
            }

            // spread
            if (gestureState == 2) {
                float newSize = (scale + (pinch / 400) * scale);

                scale = constrain(newSize, displayScale, displayScale * 12);
                offsetX = (focalX) - (pinchFocusX * scale);
                offsetY = (focalY) - (pinchFocusY * scale);
            }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        switch (req) {
            case 1:
                if (results.length > 0 && results[0] != PackageManager.PERMISSION_GRANTED) {
                    exit();
                }
        }
    }

    @Override
    public void onResume() {}

    @Keep
    public void onRotate(float x, float y, float angle) {
        // The rotation angles add up into rotationAngle without any bound.
        rotationAngle = rotationAngle + angle;
    }

    @Override
    public void settings() {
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
        // All UI sizes derive from unitSize, which is the action bar height read in onCreate, so
        // onCreate must run first.
        unitSize = round(actionBarHeight);
        textSize(round(unitSize / 4));
        textAlign(CENTER, CENTER);
        footerHeight = round(unitSize * 2);

        margin = unitSize;
        panelWidth = unitSize * 6;
        if (width < panelWidth) {
            panelWidth = width;
        }
        noStroke();
        imageMode(CENTER);
        magnifier = createGraphics(round(unitSize * 2), round(unitSize * 2), P3D);
        magnifier.hint(8);
        magnifier.hint(4);

        // palette refers to the same array as themeColors, so writing index 4 also changes
        // themeColors[4].
        palette = themeColors;
        palette[4] = accentPalette[colorIndex];
        dialogStep = 1;
        buildIcons();
        int octR = round(sqrt(pow(knobIcon.width * 245 / 512, 2) / 2) * 2);
        int newWidth = octR - (octR % 6);
        iconSize = constrain(newWidth, 6, octR);

        createTopBar();
        buildNodeFooter();
        buildTabBar();
        buildSliderShape();
        buildMeshFooter();
        layoutSize = new PVector(width, height);

        orientation = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("isPortrait", -1);
        if (orientation == -1) {
            if (layoutSize.x <= layoutSize.y) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", 1).apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", 0).apply();
            }
        }
        if (sourceImage != null) {

            float sX = width - margin;
            float sY = height - unitSize - footerHeight - margin;

            // Make scale to fit image to screen and save it
            float areaAspect;
            float imageAspect;
            areaAspect = sY / sX;
            imageAspect = sourceImage.height / (float) (sourceImage.width);
            if (areaAspect >= imageAspect) {
                // image is shorter
                scale = sX / sourceImage.width;
                displayScale = scale;
            } else {
                // image is taller
                scale = sY / sourceImage.height;
                displayScale = scale;
            }

            // Center image in screen and save it
            offsetX = width / 2;
            offsetY = ((height - unitSize - footerHeight) / 2) + unitSize;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();

            cellCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
            sliderX = round(map(cellCount, 3, 3600, unitSize + unitSize / 8, width - unitSize - unitSize / 8));
            initSampleGrid(cellCount);
            fishOrTwirl = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", fishOrTwirl).apply();
            showGrid = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", showGrid).apply();

            dataReady = 1;
            dialogStep = 0;
            editMode = -1;
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", editMode).apply();
            fadeDirection = 1;
            fadeAlpha = 255;

            selectedIndex = 3;
            nodeFooterShape.getChild(1).setFill(color(60));
            rotationAngle = 0;

            if (runCount <= 3) {
                showHint = 1;
            }

        } else {

            String imagePath;
            String pointsPath;
            // A cached session resumes only when the image and both r0.txt and r1.txt exist;
            // otherwise sourceImage stays null.
            if (cacheType == 0) {
                imagePath = "Pictures/Warp Labs/.cache/a.jpg";
                pointsPath = "Pictures/Warp Labs/.cache/r0.txt";
                File f1 = new File(findExternalStorageDir(), imagePath);
                File f2 = new File(findExternalStorageDir(), pointsPath);
                File f3 = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache/r1.txt");
                if (f1.exists() && f2.exists() && f3.exists()) {
                    text("Resuming...", width / 2, height / 2);
                    f1 = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache");
                    sourceImage = loadImage(f1 + "/a.jpg");

                }

            } else if (cacheType == 1) {
                imagePath = "Pictures/Warp Labs/.cache/a.png";
                pointsPath = "Pictures/Warp Labs/.cache/r0.txt";
                File f1 = new File(findExternalStorageDir(), imagePath);
                File f2 = new File(findExternalStorageDir(), pointsPath);
                File f3 = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache/r1.txt");
                if (f1.exists() && f2.exists() && f3.exists()) {
                    text("Resuming...", width / 2, height / 2);
                    f1 = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache");
                    sourceImage = loadImage(f1 + "/a.png");
                }
            }

            if (sourceImage != null) {
                graph = new WarpMesh();

                float sX = width - margin;
                float sY = height - unitSize - footerHeight - margin;

                // Make scale to fit image to screen and save it
                float areaAspect;
                float imageAspect;
                areaAspect = sY / sX;
                imageAspect = sourceImage.height / (float) (sourceImage.width);
                if (areaAspect >= imageAspect) {
                    scale = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("imgSize", sX / sourceImage.width);
                    displayScale = sX / sourceImage.width;
                } else {
                    scale = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("imgSize", sY / sourceImage.height);
                    displayScale = sY / sourceImage.height;
                }


                if (orientation == 1 && width > height) {
                    orientation = 0;
                    scale = displayScale;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", orientation).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", width / 2).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", ((height - unitSize - footerHeight) / 2) + unitSize).apply();
                }
                if (orientation == 0 && height > width) {
                    orientation = 1;
                    scale = displayScale;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", orientation).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", width / 2).apply();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", ((height - unitSize - footerHeight) / 2) + unitSize).apply();
                }

                offsetX = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("transX", width / 2);
                offsetY = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("transY", ((height - unitSize - footerHeight) / 2) + unitSize);
                cellCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("cells", 750);
                sliderX = round(map(cellCount, 3, 3600, unitSize + unitSize / 8, width - unitSize - unitSize / 8));
                initSampleGrid(cellCount);
                fishOrTwirl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("fishOrTwirl", 1);
                loadData();

                dataReady = 1;
                dialogStep = 0;
                editMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("editAnchors", -1);
                fadeDirection = 1;
                fadeAlpha = 255;

                selectedIndex = graph.getPointCount() - 1;
                nodeFooterShape.getChild(1).setFill(color(60));
                rotationAngle = 0;
                weightPower = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("slider1Val", 1);
                falloff = PreferenceManager.getDefaultSharedPreferences(getActivity()).getFloat("slider2Val", 2);
                graph.setWeightPower(weightPower);
                graph.setFalloff(falloff);
                showHint = -1;

                return;
            }
            if (runCount > 1) {
                openGallery();
            }
        }
    }


    @Override
    public boolean surfaceTouchEvent(MotionEvent event) {
        if (event.getPointerCount()==1) {
            int pointerId = event.getPointerId(0);
            if ((pointerId + 2) == 3 && gestureState == 2) {
            mouseReleased();
            }
        }
        super.surfaceTouchEvent(event);
        return gesture.surfaceTouchEvent(event);
    }
}
