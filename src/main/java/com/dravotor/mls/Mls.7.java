package com.dravotor.mls;

import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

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
    private static WarpMesh warpMesh;
    private static PImage image;
    public static float[][] anchors;
    private static int taskState = -1;
    private static String imageExt;
    private static int dataReady = -1;
    private static int delay2 = -1;
    static float globalFactor;
    private static int busy;
    private KetaiVibrate vibrator;
    private float extraOffset;
    private PImage spiralIcon;
    private PShape backgroundShape;
    private PImage rotateIcon;
    private PShape anchorShape;
    private PImage radiusKnob;
    private PShape optionsShape;
    private PImage knobIcon;
    private PImage shareIcon;
    private PShape panelShape;
    private int iconSize;
    private PImage densityIcon;
    private float gridSpeed;
    private PImage alphaIcon;
    private PImage ringIcon;
    private float cornerMode;
    private PImage overlayImage;
    private int[] palette;
    private int bombCount;
    private PGraphics buffer;
    private float[][] bounds;
    private float offsetX;
    private float offsetY;
    private float alphaValue;
    private float scale;
    private float densityValue;
    private int cacheType;
    private int footerHeight;
    private float panelWidth;
    private PVector dragOffset;
    private Uri imageUri;
    private float actionBarHeight;
    private int imageRotation;
    private int colorIndex;
    private KetaiGesture gestureDetector;
    private int np = -1;
    private boolean dragInProgress = false;
    private boolean targetDragInProgress = false;
    private int gridStep = 1;
    private int animSpeed = 255;
    private int offRight = 1;
    private int resizeFlag = 0;
    private int gestureMode = 0;
    private float baseScale = 1.0F;
    private int delay = 0;
    private float rotationOffset = 0.0F;
    private float offrightX = 0.0F;
    private float offrightY = 0.0F;
    private float offrightZ = 0.0F;
    private int saveState = -1;
    private int touchState = -1;
    private int activeArea = -1;
    private int doAction = 0;
    private int alphaSliderActive = -1;
    private int densitySliderActive = -1;
    private int activePanel = -1;
    private int activeAnchorSet = -1;
    private int anchorSlider = -1;
    private int anchorMode = -1;
    private int pageIndex = 1;
    private int panelState = -1;
    private int sliderDivisor = 2;
    private int divScale = 1;
    private int panEnabled = 0;

    private void createShareIcon(int size) {
        PGraphics graphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        graphics.beginDraw();
        float opacity = 255;
        graphics.stroke(-1, opacity);
        graphics.strokeWeight(graphics.width * 16 / 192);
        int side = graphics.width;
        // Coordinates are in 512ths of the icon side, so the glyph scales with any size.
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
        float pad = cacheType / 8;
        float halfWidth = width / 2;
        float knobOffset = pad * 3.0F;
        float halfKnob = knobOffset / 2.0F;
        float halfPad = pad / 2.0F;
        float angleRange = halfWidth - halfKnob + halfPad - pad * 4.0F;
        float angleSliderX = footerHeight / 2 + pad - halfPad + (width / 2 - halfKnob + halfPad) / 2.0F;
        int centerX = width / 2;
        int centerX2 = width / 2;
        int area = activeArea;
        PImage icon;
        float iconX;
        float iconY;
        if (area != -1) {
            if (area != 1) {
                return;
            }
            // Slider pixel track length; the knob range runs from footerHeight/2 + halfPad to
            // width − knobOffset.
            float trackLength = width - footerHeight / 2 - halfPad - knobOffset;
            if (alphaSliderActive == 1) {
                // Converts the current value to a knob position, adds this frame's finger motion,
                // and maps back; e.g. alpha 1.0 sits at trackLength/2.
                float knobX = PApplet.map(alphaValue, 0.0F, 2.0F, 0.0F, trackLength);
                float value = alphaValue = PApplet.constrain(PApplet.map(knobX + footerHeight / 2 + halfPad + mouseX - pmouseX,
                        footerHeight / 2 + halfPad, width - knobOffset, 0.0F, 2.0F), 0.0F, 2.0F);
                // Alpha is clamped to 0..2 and density to 1..4 before being passed to the mesh.
                warpMesh.setAlpha(value);
                delay2 = 1;
            }
            if (densitySliderActive == 1) {
                float knobX = PApplet.map(densityValue, 1.0F, 4.0F, 0.0F, trackLength);
                float value = densityValue = PApplet.constrain(PApplet.map(knobX + footerHeight / 2 + halfPad + mouseX - pmouseX,
                        footerHeight / 2 + halfPad, width - knobOffset, 1.0F, 4.0F), 1.0F, 4.0F);
                warpMesh.setDensity(value);
                delay2 = 1;
            }
            shape(optionsShape);
            fill(palette[4]);
            float trackX = footerHeight / 2 + halfPad;
            float topRowY = height - footerHeight * 3 / 4;
            float quarterPad = pad / 4.0F;
            rect(trackX, topRowY + quarterPad - iconSize / 6,
                    PApplet.map(alphaValue, 0.0F, 2.0F, 0.0F, width - footerHeight / 2 - halfPad - knobOffset), iconSize / 3);
            rect(footerHeight / 2 + halfPad, height - footerHeight / 4 - quarterPad - iconSize / 6,
                    PApplet.map(densityValue, 1.0F, 4.0F, 0.0F, width - footerHeight / 2 - halfPad - knobOffset), iconSize / 3);
            float alphaMarkX = footerHeight / 2 + halfPad + trackLength / 2.0F;
            float densityMarkX = footerHeight / 2 + halfPad + trackLength / 3.0F;
            if (alphaValue > 1.0F) {
                fill(palette[4]);
                rect(alphaMarkX - iconSize / 2, height - footerHeight * 3 / 4 + quarterPad - iconSize / 2, iconSize, iconSize);
                fill(33);
                rect(alphaMarkX - iconSize / 6, height - footerHeight * 3 / 4 + quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
            }
            if (densityValue > 2.0F) {
                fill(palette[4]);
                rect(densityMarkX - iconSize / 2, height - footerHeight / 4 - quarterPad - iconSize / 2, iconSize, iconSize);
                fill(33);
                rect(densityMarkX - iconSize / 6, height - footerHeight / 4 - quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
            }
            tint(palette[4]);
            float alphaKnobX = PApplet.map(alphaValue, 0.0F, 2.0F, footerHeight / 2 + halfPad, width - knobOffset);
            image(knobIcon, alphaKnobX, height - footerHeight * 3 / 4 + quarterPad);
            float densityKnobX = PApplet.map(densityValue, 1.0F, 4.0F, footerHeight / 2 + halfPad, width - knobOffset);
            image(knobIcon, densityKnobX, height - footerHeight / 4 - quarterPad);
            image(alphaIcon, (footerHeight / 2 - halfKnob) / 2.0F + pad, height - footerHeight * 3 / 4 + quarterPad);
            icon = densityIcon;
            iconX = pad + (footerHeight / 2 - halfKnob) / 2.0F;
            iconY = height - footerHeight / 4 - quarterPad;
            image(icon, iconX, iconY);
        } else {
            shape(anchorShape);
            if (panelState == 2 && anchorSlider == -1 && activePanel == -1 && mouseX < cacheType && mouseY > height - footerHeight / 2) {
                fill(47);
                rect(pad, height - footerHeight / 2 + halfPad, footerHeight / 2 - halfKnob, footerHeight / 2 - halfKnob, 3.0F);
            }
            int selected = activeAnchorSet;
            if (selected != -1) {
                // Finger motion is divided by sliderDivisor (2 by default) for finer anchor
                // control.
                float dragDelta = (mouseX - pmouseX) / sliderDivisor;
                if (anchorSlider == 1) {
                    float[] anchor = anchors[selected];
                    float radius = anchors[selected][2] + dragDelta;
                    float halfScreen = width / 2;
                    float radiusOffset = 5.5F * pad;
                    // Slot 2 is the radius knob position in pixels, capped at width/2 − 5.5·pad +
                    // cacheType.
                    anchor[2] = PApplet.constrain(radius, 0.0F, halfScreen - radiusOffset + cacheType);
                    int diagonal = PApplet.round(PApplet.dist(0.0F, 0.0F, image.width, image.height));
                    // Slot 4 is the influence radius in image units, from -50 at the left end up
                    // to the image diagonal; slot 3 caches its square.
                    anchors[selected][4] = PApplet.map(anchors[selected][2], 0.0F, width / 2 - radiusOffset + cacheType, -50.0F, diagonal);
                    anchors[selected][3] = anchors[selected][4] * anchors[selected][4];
                    delay2 = 1;
                }
                if (anchorSlider == 2) {
                    if (anchorMode == -1) {
                        float[] anchor = anchors[selected];
                        float angle = anchors[selected][5] + dragDelta;
                        float minOffset = -angleRange / 2.0F;
                        float maxOffset = angleRange / 2.0F;
                        anchor[5] = PApplet.constrain(angle, minOffset, maxOffset);
                        // Slot 6 is the rotation, spanning -2π to 2π across the slider.
                        anchors[selected][6] = PApplet.map(anchors[selected][5], minOffset, maxOffset, -6.2831855F, 6.2831855F);
                    } else {
                        float[] anchor = anchors[selected];
                        float twist = anchors[selected][7] + dragDelta;
                        float minOffset = -angleRange / 2.0F;
                        float maxOffset = angleRange / 2.0F;
                        anchor[7] = PApplet.constrain(twist, minOffset, maxOffset);
                        // Twist (slot 8) spans ±(e−1), about ±1.718.
                        float limit = PApplet.exp(1.0F) - 1.0F;
                        anchors[selected][8] = PApplet.map(anchors[selected][7], minOffset, maxOffset, -limit, limit);
                    }
                    delay2 = 1;
                }
                // Slot 9 records which transforms the anchor applies: -1 none, 0 rotation, 1 twist, 2 both
                if (anchors[selected][4] > 0.0F) {
                    anchors[selected][9] = -1.0F;
                    if (anchors[selected][6] != 0.0F) {
                        anchors[selected][9] = 0.0F;
                    }
                    if (anchors[selected][8] != 0.0F) {
                        anchors[selected][9] = 1.0F;
                    }
                    if (anchors[selected][6] != 0.0F && anchors[selected][8] != 0.0F) {
                        anchors[selected][9] = 2.0F;
                    }
                } else {
                    anchors[selected][9] = -1.0F;
                }
                fill(palette[4]);
                float topRowY = height - footerHeight * 3 / 4;
                float quarterPad = pad / 4.0F;
                rect(knobOffset, topRowY + quarterPad - iconSize / 6, anchors[selected][2], iconSize / 3);
                image(radiusKnob, anchors[selected][2] + knobOffset, height - footerHeight * 3 / 4 + quarterPad);
                tint(palette[4]);
                PImage modeIcon;
                if (anchorMode == -1) {
                    beginShape();
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchors[selected][5] + angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchors[selected][5] + angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    endShape(CLOSE);
                    fill(33);
                    if (anchorSlider == 2) {
                        fill(47);
                    }
                    rect(angleSliderX - iconSize / 6, height - footerHeight / 4 - quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
                    image(knobIcon, anchors[selected][5] + angleSliderX, height - footerHeight / 4 - quarterPad);
                    modeIcon = rotateIcon;
                } else {
                    beginShape();
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    vertex(angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchors[selected][7] + angleSliderX, height - footerHeight / 4 - quarterPad + iconSize / 6);
                    vertex(anchors[selected][7] + angleSliderX, height - footerHeight / 4 - quarterPad - iconSize / 6);
                    endShape(CLOSE);
                    fill(33);
                    if (anchorSlider == 2) {
                        fill(47);
                    }
                    rect(angleSliderX - iconSize / 6, height - footerHeight / 4 - quarterPad - iconSize / 6, iconSize / 3, iconSize / 3);
                    image(knobIcon, anchors[selected][7] + angleSliderX, height - footerHeight / 4 - quarterPad);
                    modeIcon = spiralIcon;
                }
                image(modeIcon, pad + (footerHeight / 2 - halfKnob) / 2.0F, height - footerHeight / 4 - quarterPad);
            } else {
                tint(80);
                float topRowY = height - footerHeight * 3 / 4;
                float quarterPad = pad / 4.0F;
                image(knobIcon, knobOffset, topRowY + quarterPad);
                image(knobIcon, angleSliderX, height - footerHeight / 4 - quarterPad);
                icon = anchorMode == -1 ? rotateIcon : spiralIcon;
                iconX = pad + (footerHeight / 2 - halfKnob) / 2.0F;
                iconY = height - footerHeight / 4 - quarterPad;
                image(icon, iconX, iconY);
            }
        }
        noTint();
    }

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
            // At 512 px the radius grows 14.8 px per radian.
            float radius = size * angle * 14.8F / 512.0F;
            graphics.curveVertex(cos * radius, PApplet.sin(angle) * radius);
        }
        graphics.endShape();
        graphics.endDraw();
        spiralIcon = graphics;
    }

    /**
     * Each frame divides the fling offsets by 1.4; X and Y snap to zero once below 1 pixel, while
     * the zoom offset Z only decays.
     */
    private void decayVelocity() {
        offrightZ /= 1.4F;
        offrightX /= 1.4F;
        offrightY /= 1.4F;
        if (offrightX > -1.0F && offrightX < 1.0F) {
            offrightX = 0.0F;
        }
        if (offrightY > -1.0F && offrightY < 1.0F) {
            offrightY = 0.0F;
        }
    }

    private void createRingIcon(int size) {
        PGraphics graphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
        graphics.smooth(8);
        graphics.beginDraw();
        graphics.noFill();
        graphics.stroke(255, 255);
        graphics.strokeWeight(size / 46);
        float center = size / 2;
        // The ring diameter is 2·cacheType, independent of the icon size argument.
        graphics.ellipse(center, center, PApplet.round(cacheType * 2), PApplet.round(cacheType * 2));
        graphics.endDraw();
        ringIcon = graphics;
    }

    private static void saveImage() {
        if (image != null) {
            File targetFile = new File(findExternalStorageDir(), "Pictures/Warp Labs/.cache");
            if (!targetFile.exists()) {
                targetFile.mkdirs();
            }
            // The cached copy is always named "a", with a .jpg extension only when imageExt is
            // "jpg"; imageExt must be set whenever image is non-null.
            String savePath = targetFile + "/a.png";
            if (imageExt.equals("jpg")) {
                savePath = targetFile + "/a.jpg";
            }
            image.save(savePath);
        }
    }

    @Override
    @Keep
    public void draw() {
        // Recompute layout whenever the screen width changes
        float lastWidth = dragOffset.x;
        // dragOffset holds the last laid-out width and height; a width change (rotation or first
        // frame) triggers the full layout rebuild below.
        if (lastWidth != width) {
            // offRight becomes 2 when the screen got wider or resizeFlag is 1, otherwise 1.
            if (!(lastWidth < width) && resizeFlag != 1) {
                offRight = 1;
            } else {
                offRight = 2;
            }
            // A square screen counts as portrait (colorIndex 1).
            if ((float) width <= height) {
                colorIndex = 1;
            } else {
                colorIndex = 0;
            }
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("isPortrait", colorIndex).apply();

            TypedArray array = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            // All UI metrics derive from the theme action bar height; cacheType is its rounded
            // pixel value, e.g. 56 px gives footerHeight 112 and panelWidth 336.
            actionBarHeight = (int) array.getDimension(0, 0.0F);
            array.recycle();
            cacheType = round(actionBarHeight);
            textSize(round(cacheType / 4));
            footerHeight = round(cacheType * 2);
            cornerMode = cacheType;
            panelWidth = cacheType * 6;
            // panelWidth is capped to the screen width on narrow screens.
            if (width < panelWidth) {
                panelWidth = width;
            }

            int bufferSize = round(cacheType * 2);
            buffer = createGraphics(bufferSize, bufferSize, "processing.opengl.PGraphics3D");
            buffer.hint(8);
            buffer.hint(4);
            loadIcons();

            // Takes 245/512 of the knob icon width as a diameter and computes the side of the
            // square inscribed in that circle (d/√2·2 ≈ d·√2 rounded as written).
            int diagonal = round(sqrt(pow(knobIcon.width * 245 / 512, 2.0F) / 2.0F) * 2.0F);
            // iconSize is rounded down to a multiple of 6 so the iconSize/6 and iconSize/3 offsets
            // used in drawControls stay whole; it is never below 6.
            iconSize = constrain(diagonal - diagonal % 6, 6, diagonal);

            createBackgroundShape();
            generateMeshes();

            buildShape();
            buildTabBar();
            buildDialogShapes();
            if (activeAnchorSet != -1) {
                anchorShape.getChild(1).setFill(color(60));
            }
            float pad = cacheType / 8;
            // Maps bombCount from 3..3600 linearly onto a track between cacheType+pad and
            // width−cacheType−pad.
            gridSpeed = map(bombCount, 3.0F, 3600.0F, cacheType + pad, width - cacheType - pad);

            if (image != null) {
                int imageDiagonal = round(dist(0.0F, 0.0F, image.width, image.height));
                // Same value as angleRange in drawControls: width/2 − 1.5·pad + 0.5·pad − 4·pad.
                float angleRange = width / 2 - 3.0F * pad / 2.0F + pad / 2.0F - 4.0F * pad;
                // Map the stored anchor values back onto the slider positions
                for (int i = 0; i < anchors.length; i++) {
                    anchors[i][2] = map(anchors[i][4], -50.0F, imageDiagonal, 0.0F, width / 2 - 5.5F * pad + cacheType);
                    float minOffset = -angleRange / 2.0F;
                    float maxOffset = angleRange / 2.0F;
                    anchors[i][5] = map(anchors[i][6], -6.2831855F, 6.2831855F, minOffset, maxOffset);
                    float offset2 = exp(1.0F) - 1.0F;
                    anchors[i][7] = map(anchors[i][8], -offset2, offset2, minOffset, maxOffset);
                }

                float wMax = width - cornerMode;
                float hMax = height - cacheType - footerHeight - cornerMode;
                // Fits the image inside the area between the top bar and the footer, leaving a
                // cornerMode margin: width-limited if the area is relatively taller than the
                // image, height-limited otherwise.
                if (hMax / wMax >= (float) image.height / image.width) {
                    baseScale = scale = wMax / image.width;
                } else {
                    baseScale = scale = hMax / image.height;
                }
                offsetX = width / 2;
                offsetY = (height - cacheType - footerHeight) / 2 + cacheType;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();
            }

            // Stores the new size so the layout is rebuilt only on the next change.
            dragOffset = new PVector(width, height);

            frameRate(60.0F);
            hint(8);
            hint(4);
            ortho();
        }

        background(palette[0]); //bottom layer background

        if (image != null) {
            // A gesture in mode 2 drops the anchor selection and any drag in progress before
            // panning.
            if (gestureMode == 2 && activeAnchorSet != -1) {
                dragInProgress = false;
                targetDragInProgress = false;
                activeAnchorSet = -1;
                np = -1;
                anchorShape.getChild(1).setFill(color(14));
            }

            // Panning moves the image only when no bottom slider area is open and the gesture is
            // not mode 2.
            if (activeArea == -1 && panEnabled == 1 && gestureMode != 2) {
                offsetX += (float) (mouseX - pmouseX);
                offsetY += (float) (mouseY - pmouseY);
            }

            if (np >= 0 && activeArea == -1) {
                if (dragInProgress) {
                    PVector restPos = warpMesh.getRestPosition(np);
                    // Screen-pixel motion is divided by the current scale and divScale to get
                    // image-space motion.
                    float chuckXZ = (mouseX - pmouseX) / scale / divScale;
                    float chuckYZ = (mouseY - pmouseY) / scale / divScale;
                    // Moving the rest position also moves the stored anchor (slots 0, 1) so the
                    // two stay equal.
                    warpMesh.setRestPosition(np, restPos.x + chuckXZ, restPos.y + chuckYZ);
                    anchors[np][0] += chuckXZ;
                    anchors[np][1] += chuckYZ;
                }
                // Target drag moves only the deformed position, leaving the rest position and the
                // anchor unchanged.
                if (targetDragInProgress) {
                    PVector position = warpMesh.getPosition(np);
                    float colorMapX = mouseX - pmouseX;
                    float colorMapY = mouseY - pmouseY;
                    float parsecMapX = colorMapX / scale / divScale;
                    float parsecMapY = colorMapY / scale / divScale;
                    warpMesh.setPosition(np, position.x + parsecMapX, position.y + parsecMapY);
                }
            }

            // Runs only on frames where something changed: a drag, the first frame, a data or
            // slider flag, the open panel, or a pending two-step rebuild.
            if (dragInProgress || targetDragInProgress || frameCount == 1 || dataReady == 1 || delay2 == 1 || activePanel == 1 || delay != 0) {
                // Uses the background task while dragging, to keep the frame responsive, and
                // rebuilds synchronously on the first frame, on page 3, while a save action or the
                // delay countdown is pending, or while BackgroundTask2 holds busy.
                if (pageIndex != 3 && doAction == 0 && frameCount != 1 && delay == 0 && busy == 0) {
                    // taskState is 1 from onPreExecute until onPostExecute, so at most one
                    // BackgroundTask is started at a time from here.
                    if (taskState == -1) {
                        new BackgroundTask().execute();
                    }
                } else {
                    rebuildMesh();
                    // delay steps from 1 to 2 and then to 0, so a request set to 1 forces two
                    // synchronous rebuilds on consecutive frames.
                    if (delay == 1) delay = 2;
                    else if (delay == 2) delay = 0;
                    doAction = 0;
                }
            }

            // Decays the fling offsets before they are applied to the translate and scale below.
            decayVelocity();
            pushMatrix();
            translate(offsetX + offrightX, offsetY + offrightY, -40.0F);
            scale(scale + offrightZ);
            drawTexturedGrid();
            drawGrid();
            drawNodes();
            popMatrix();
        }
        drawControls();
        if (touchState == 1) drawHelpLabel();
        switch (pageIndex) {
            case 0:
                // Render background shape
                shape(backgroundShape);
                // Draw the main toolbar
                drawToolbar();
                if (activeArea == 1 && panelState == 1 && gestureMode != 2) {
                    drawScene();
                }
                break;
            case 1:
                shape(backgroundShape);
                drawToolbar2();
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

        // saveState counts frames once set to 0: the export runs on the frame where it reaches 1,
        // then it returns to -1.
        if (saveState == 1) {
            exportImage();
            saveState = -1;
        }
        if (saveState >= 0) {
            saveState += 1;
        }
    }

    /**
     * Each task sets taskState to 1 before running and back to -1 when done; BackgroundTask2 also
     * holds busy at 1, which makes draw rebuild synchronously meanwhile.
     */
    static class BackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.computeEdgeLayout();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.taskState = -1;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.taskState = 1;
        }
    }

    static class BackgroundTask2 extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.computeForces();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.taskState = -1;
                Mls.busy = 0;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.taskState = 1;
            Mls.busy = 1;
        }
    }

    static class ComputeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.computeNodeLayout();
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                Mls.taskState = -1;
            }
        }

        @Override
        public void onPreExecute() {
            Mls.taskState = 1;
        }
    }

}
