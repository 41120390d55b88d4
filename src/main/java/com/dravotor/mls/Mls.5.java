package com.dravotor.mls;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;

/**
 * Builds the cached icon images and the tab bar and dialog shapes, draws the
 * tab bar and the save dialog, and reads a few device values.
 */
public class Mls extends PApplet {
    private static PImage sourceImage;
    private static int gridCols, gridRows;
    private static float[][] gridVertices;
    public static float[][] anchorPoints;
    static float angleOffset;
    private PImage backIcon2, tabIcon, circleIcon, galleryIcon, fullscreenIcon,
            gridIcon, closeIcon2, heartIcon;
    private PImage arrowIcon, centerIcon;
    private PShape quadShape, dialogShape;
    private float offsetX, offsetY, scale;
    private int direction = 1, alpha = 255, colorIndex = 4, iconSize,
            unitSize, dialogMode = 1, anchorAction = -1, runCount = 0,
            footerHeight, panelState = -1, exportMode = -1;
    private float panelWidth;
    private int[] palette, accentPalette = {0xFFCE93D8, 0xFF448AFF, 0xFF81D4FA, 0xFF009688, 0xFFFFEB3B, 0xFFFF3D00};
    private Uri imageUri;

    private void buildCloseIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.noStroke();
        buffer.fill(0xff, 0xff);
        buffer.pushMatrix();
        buffer.translate(iconSize / 2, iconSize / 2);
        buffer.rotate(PI / 4);

        // All parts are drawn in a frame rotated by 45 degrees about the center. This long thin
        // bar is the main stroke, and the paired rects below mirror each other across it.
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
        centerIcon = buffer;
    }

    private void buildTabBar() {
        quadShape = createShape(0);
        float tabSize = unitSize / 8,
                hh = (unitSize) - tabSize * 2,
                ww = (float) (width - (tabSize * 7)) / 6;
        // Corner radius grows with unitSize and is rounded up to an even number. unitSize * 3 /
        // 160 uses integer division, so it is 0 when unitSize is below 54.
        int cureStrength = PApplet.ceil(unitSize * 3 / 160) * 2;
        fill(255);
        fill(palette[1]);
        // Background strip first, so the tabs added after it draw on top.
        PShape btm = createShape(PApplet.RECT, 0, 0, width, unitSize);
        quadShape.addChild(btm);
        int i;
        // One tab per accentPalette entry; the loop count and the palette length are both six.
        for (i = 0; i < 6; i++) {
            fill(accentPalette[i]);
            PShape w = createShape(PApplet.RECT, tabSize + i * (ww + tabSize),
                    (float) (unitSize / 2) - ((float) hh / 2),
                    ww, hh, cureStrength);
            quadShape.addChild(w);
        }
    }

    private void buildBackIcon(int iconSize) {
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
        // The arc is left open over the quarter from 5π/4 to 7π/4, which, after the 45 degree
        // rotation, places the gap where the pointer shape is drawn.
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
        // Only one rounded rect is used at the tip; the square rect below sits over the lower half
        // so that only the top corners look rounded.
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
        backIcon2 = buffer;
    }

    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            // runCount is set to 1 and stored only when the permission has not yet been granted.
            runCount = 1;
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putInt("runCount", runCount)
                    .apply();
        }
    }

    private void buildRingIcon(int iconSize) {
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
        // Traces the upper half of an ellipse from i = 8 to 72 of 80 steps, which skips 18 degrees
        // at each end; the second loop does the lower half shifted down, so the two join into one
        // outline.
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
        // Repeats the first outer vertex to close the outer contour before the inner circle.
        angle = PI / 10;
        posX = cos(angle) * iconSize * 247 / 512;
        posY = sin(angle) * iconSize * 230 / 512 - iconSize * 70 / 512;
        buffer.vertex(posX, posY);

        // The inner circle is walked with the opposite winding (negated sine), which leaves a hole
        // in the filled shape.
        for (float a = 0; a < 360; a++) {
            angle = (TWO_PI * a) / 360;
            posX = cos(angle) * (iconSize * 106 / 512);
            posY = -sin(angle) * (iconSize * 106 / 512);
            buffer.vertex(posX, posY);
        }

        // Repeats the first inner vertex so the hole is closed before endShape.
        posX = cos(0) * (iconSize * 106 / 512);
        posY = -sin(0) * (iconSize * 106 / 512);
        buffer.vertex(posX, posY);

        buffer.endShape(PConstants.CLOSE);
        buffer.fill(0xFF, 0xFF);
        buffer.ellipse(0, 0, iconSize * 126 / 512, iconSize * 126 / 512);
        buffer.popMatrix();
        buffer.endDraw();
        fullscreenIcon = buffer;
    }

    private void drawTabBar() {
        float tabSize = unitSize / 8, ww;
        int cureStrength = PApplet.ceil(unitSize * 3 / 160) * 2;
        shape(quadShape);
        if (panelState == 0 && mouseY < unitSize) {
            ww = (float) (width - (tabSize * 7)) / 6;
            // Maps the touch x to one of six equal columns across the full width, 0 to 5, used to
            // pick the highlighted tab.
            int loc = PApplet.floor(mouseX / ((float) width / 6));
            float eps = tabSize / 2;
            fill(palette[4]);
            fill(accentPalette[loc]);
            // The hover highlight is drawn eps (half the gap) larger on every side than the tab
            // beneath it, so it overlaps the gaps around it.
            rect(
                    tabSize + loc * (ww + tabSize) - eps,
                    tabSize - eps,
                    ww + eps * 2,
                    unitSize - tabSize * 2 + eps * 2,
                    cureStrength
            );
        }
        ww = (float) (width - (tabSize * 7)) / 6;
        // Even colorIndex values get a dark tint on the tab icon, so it stands out against lighter
        // accent colors.
        if (colorIndex % 2 == 0) {
            tint(33);
        }
        // Centers the icon on tab colorIndex; colorIndex must stay within 0 to 5 to land on a
        // drawn tab.
        image(tabIcon, ww / 2 + colorIndex * (ww + tabSize) + tabSize, unitSize / 2);
        noTint();
    }

    private void buildSpinnerIcon(int iconSize) {
        PGraphics buffer = createGraphics(iconSize, iconSize, "processing.core.PGraphicsAndroid2D");
        buffer.smooth(8);
        buffer.beginDraw();
        buffer.strokeWeight((float) (iconSize / 12));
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
        closeIcon2 = buffer;
    }

    private void drawSaveDialog() {
        fill(0, 180.0f);
        rect(0, 0, width, height);
        int cureStrength = PApplet.ceil(unitSize * 3 / 160) * 2;
        int cureStrength2 = PApplet.ceil(unitSize * 7 / 160) * 2;
        float gutter = unitSize / 8, x = unitSize + gutter;
        int ww = width;
        float pw = panelWidth;
        // In dialogMode 1 the panel spans the full width, which also selects the square-cornered
        // rect below.
        if (dialogMode == 1) { pw = ww; }
        // hh is the panel height left below the header row and its gutter.
        float panelHeight = footerHeight + unitSize * 5 / 4, hh = panelHeight - x;

        fill(255);
        if (pw == ww) { rect(0, 0, pw, panelHeight); }
        else { rect(0, 0, pw, panelHeight, 0, 0, cureStrength2, 0); }

        fill(240);
        rect(0, 0, pw, unitSize);
        fill(255);
        tint(120);
        // Hover checks use mouse position only while panelState is 0; otherwise the header icon
        // stays tinted.
        if (panelState == 0 && mouseX < pw && mouseY < unitSize) {
            fill(accentPalette[colorIndex]);
            noTint();
        }
        ellipse(unitSize / 2, unitSize / 2, unitSize * 2 / 3, unitSize * 2 / 3);
        image(circleIcon, unitSize / 2, unitSize / 2);
        noTint();

        fill(240);
        // The left option also shows as pressed while exportMode is 0, and the right option while
        // exportMode is 1.
        if ((panelState == 0 && mouseX < pw / 2.f && mouseY > unitSize && mouseY < panelHeight) || exportMode == 0) {
            fill(220);
        }
        rect(gutter, x, (pw - gutter * 3) / 2, hh - gutter, cureStrength);

        fill(240);

        if ((panelState == 0 && mouseX > (pw / 2) && mouseX < pw && mouseY > unitSize && mouseY < panelHeight) || exportMode == 1) {
            fill(220);
        }
        rect((pw + gutter) / 2, x, (pw - gutter * 3) / 2, hh - gutter, cureStrength);

        float leftX = pw / 4, rightX = pw * 3 / 4, iconY = panelHeight * 3 / 10 + x - gutter;
        image(arrowIcon, leftX, iconY);
        image(arrowIcon, rightX, iconY);
        int ww2 = PApplet.ceil(unitSize * 140 / 160) * 2;

        int w2 = PApplet.ceil(unitSize * 140 / 160 * 412 / 512) * 2;

        float x2 = leftX - ww2 * 215 / 512;

        float x3 = rightX + ww2 * 93 / 512;
        float y3 = iconY - ww2 * 189 / 512;
        float d2 = iconY + ww2 * 94 / 512 - ww2 / 2 + w2 * 10 / 384;

        strokeWeight(ww2 / 64);
        stroke(0, 100);
        fill(palette[4], 100);
        rect(x2, y3 + w2 * 10 / 384, ww2 * 431 / 512, ww2 * 357 / 512);
        rect(x3 - ww2 / 2, d2, ww2 * 341 / 512, ww2 * 290 / 512);

        // Restores corner mode because the shapes above rely on the current rectMode; any rect
        // drawn after this uses corner coordinates.
        rectMode(PConstants.CORNER);
        noStroke();
        textAlign(CENTER, CENTER);
        textSize(round(unitSize / 4));
        fill(120);

        fill(0x5d);
        // anchorAction of -1 means no save is in progress.
        if (anchorAction == -1) {

            text("Save Image", pw / 2, unitSize / 2);
        } else {
            text("Saving...", pw / 2, unitSize / 2);
        }

        textSize(round(unitSize / 5));
        fill(0x5d);
        text("Full (PNG)", leftX, panelHeight * 15 / 17);
        text("Cropped (JPG)", rightX, panelHeight * 15 / 17);
        textSize(round(unitSize / 4));
    }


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

    private void buildDialogShapes() {
        dialogShape = createShape(0);
        float gutter = unitSize / 8,
                minX = unitSize + gutter,
                maxX = width - unitSize - gutter;
        // Places the knob at 750 on a 3 to 3600 scale along the track, from minX to maxX.
        int valTxtPos = PApplet.round(PApplet.map(750, 3, 3600, minX, maxX));
        fill(255);
        PShape bg = createShape(PApplet.RECT, 0, 0, width, unitSize);
        dialogShape.addChild(bg);
        fill(220);
        PShape input1Background = createShape(PApplet.RECT,
                unitSize + gutter,
                unitSize / 2 - iconSize / 6,
                width - unitSize * 2 - gutter * 2,
                iconSize / 3);
        dialogShape.addChild(input1Background);
        PShape input1 = createShape(PApplet.RECT,
                valTxtPos - iconSize / 2,
                unitSize / 2 - iconSize / 2,
                iconSize,
                iconSize);
        dialogShape.addChild(input1);
        fill(255);
        PShape input2 = createShape(PApplet.RECT,
                valTxtPos - iconSize / 6,
                unitSize / 2 - iconSize / 6,
                iconSize / 3,
                iconSize / 3);
        dialogShape.addChild(input2);
    }

    private void initSampleGrid(int res) {
        float imgW = sourceImage.width;
        float imgH = sourceImage.height;
        gridCols = 1;
        // Picks the smallest column count whose grid (cols × rows, rows scaled by the image
        // aspect) holds at least res cells. Example: a 400×300 image with res 12 stops at 4
        // columns, since 4 × round(4 × 0.75) = 12.
        while (gridCols * PApplet.round(gridCols * imgH / imgW) < res) {
            gridCols++;
        }
        // Rows follow from the final column count and the aspect ratio, so the grid stays close to
        // square cells.
        gridRows = PApplet.round(gridCols * imgH / imgW);
        // One vertex per grid corner, hence one more than the cell count in each direction; each
        // entry holds an x and y pair.
        gridVertices = new float[(gridCols + 1) * (gridRows + 1)][2];
    }

    private static String findExternalStorageDir() {
        final List<String> possibleNames = Arrays.asList("external_sd", "ext_sd",
                "external", "extSdCard", "sdcard2");
        String pathName = null;
        // Every candidate is tried with no break, so the last writable one in the list wins rather
        // than the first.
        for (final String name : possibleNames) {
            final File sdCard = new File("/mnt/", name);
            if (sdCard.isDirectory() && sdCard.canWrite()) {
                pathName = sdCard.getAbsolutePath();
                final File testWritable = new File(pathName, "test_");
                // A directory can report canWrite and still refuse writes, so a test directory is
                // created and removed; if mkdirs fails, that candidate is dropped.
                if (testWritable.mkdirs()) {
                    testWritable.delete();
                } else {
                    pathName = null;
                }
            }
        }
        // With no usable mount point, this falls back to the platform's primary external storage
        // directory.
        File extStore = pathName != null
                ? new File(pathName)
                : Environment.getExternalStorageDirectory();
        return extStore.getAbsolutePath();
    }

    private void buildHeartIcon(int iconSize) {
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
        // Each loop adds a quarter arc in 20 steps of π/40 around a corner of radius r; together
        // with the straight vertices they trace the outline in a single winding.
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
        heartIcon = buffer;
    }

    private long readTotalMemory() {
        long internalTotalSize = -1;
        try {
            final FileReader fstream = new FileReader("/proc/meminfo");
            final BufferedReader in = new BufferedReader(fstream, 8192);
            // Reads only the first line of /proc/meminfo and takes its second whitespace-separated
            // field as a size in kilobytes, scaled to bytes below.
            final String load = in.readLine();
            final String[] parse = load.split("\\s+");
            for (final String line : parse) {
                Log.i(load, line + "\t");
            }
            // Integer.valueOf throws NumberFormatException, which the IOException catch does not
            // handle; a field above Integer.MAX_VALUE kilobytes also fails here.
            internalTotalSize = Integer.valueOf(parse[1]).intValue() * 1024L;
            in.close();
        } catch (final IOException e) {
        }
        // Stays -1 when the file cannot be opened or read.
        return internalTotalSize;
    }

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
}
