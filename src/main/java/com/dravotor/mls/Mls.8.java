package com.dravotor.mls;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {

    private static NodeGraph graph;
    private static PImage sourceImage;
    private static int gridCols;
    private static float[][] gridVertices;

    public static float[][] anchorPoints;
    private static int activeTool = -1;
    private static int activePanel = -1;
    private static int dataReady = -1;
    public static int moveNodeOrigin = -1;

    private static int busy;

    private PShape anchorShape;
    private PShape pointShape;

    private float margin;

    private int[] palette;


    private int cellCount;

    private PGraphics buffer;


    private float offsetX, offsetY, panY, scale, baseScale;

    private int unitSize;
    private int footerHeight;

    private float panelWidth;

    private Uri imageUri;

    private int cacheType;
    private int colorIndex2;


    private int selectedNode = -1;
    private boolean animating = false;
    private boolean draggingRight = false;

    private int direction = 1;
    private int alpha = 255;
    private int colorIndex = 4;
    private long maxPixels = 3072000;

    private int dialogMode = 1;

    private int gestureState = 0;
    private int activeButton = 0;

    private float dragDeltaX = 0;
    private float dragDeltaY = 0;


    private int anchorAction = -1;
    private int hoverNode = -1;
    private int activeArea = -1;
    private int lastPanel = 0;
    private int dialogState = -1;
    private int savedIndex = -1;
    private int dragState = -1;
    private int selectedIndex = -1;
    private int gridMode = -1;
    private int cellsChanged = -1;
    private int menuState = -1;
    private int fishOrTwirl = -1;

    private int dialogStep = 1;
    private int panelState = -1;
    private int releaseZone = -1;
    private int curveSide = 1;
    private int dragDivisor = 2;

    private int dragMode = 1;

    private int clickTimeMs = 250;

    private PVector cursorPosition = new PVector(0, 0);

    private float inertia = 0;

    private int needsReset = 0;


    private int exportMode = -1;


    private int[] accentPalette = {
            0xFFCE93D8,
            0xFF448AFF,
            0xFF81D4FA,
            0xFF009688,
            0xFFFFEB3B,
            0xFFFF3D00,
        };

    /**
     * Runs updateMesh off the UI thread and uses busy to keep a second mesh update from starting
     * while one is running.
     */
    static class BackgroundTask2 extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.updateMesh();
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

    /**
     * Runs updateGrid in the background; it sets taskState but leaves busy alone.
     */
    static class GridUpdateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.updateGrid();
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

    static class OutputUpdateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Mls.updateOutput();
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


    @Override
    public void keyPressed() {
        // Android back key
        if (key == 65535 && keyCode == 4) {
            if ((dialogStep != 0 && sourceImage != null) || (activeArea == 1 && sourceImage != null)) {
                // keyCode is overwritten so that the default handling of the back key does not
                // also close the activity.
                keyCode = 1;
                dialogStep = 0;
                activeArea = -1;
                gridMode = -1;
                direction = 1;
                if (alpha < 0) {
                    alpha = 0;
                }
            } else {
                getActivity().moveTaskToBack(true);
            }
        }
    }

    @Override
    public void mousePressed() {
        animating = false;
        draggingRight = false;
        selectedNode = -1;
        hoverNode = -1;
        cursorPosition.x = mouseX;
        cursorPosition.y = mouseY;
        if (dialogStep >= 4 || dialogStep == 1) {
            if (dialogStep == 4) {
                float bound1 = panelWidth;
                // Dialog hit areas span panelWidth, or the full width when dialogMode is 1; the
                // height of the area depends on the dialog step.
                float bound2 = unitSize * 5 / 4 + footerHeight;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    panelState = 0;
                } else {
                    panelState = 1;
                }
            } else if (dialogStep == 5) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 6;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    panelState = 0;
                } else {
                    panelState = 1;
                }
            } else if (dialogStep == 6) {
                float bound1 = panelWidth;
                float bound2 = unitSize * 3;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (mouseX < bound1 && mouseY < bound2) {
                    panelState = 0;
                } else {
                    panelState = 1;
                }
            } else if (dialogStep == 1) {
                if (mouseX < unitSize * 3 && mouseY < unitSize) {
                    panelState = 0;
                } else {
                    panelState = 1;
                }
            }
        } else if (mouseY < unitSize) {
            panelState = 0;
        } else if (mouseY >= unitSize && mouseY < height - footerHeight) {
            panelState = 1;
        } else {
            panelState = 2;
            // A footer press with no node selected outside anchor editing shows a notice; the
            // Toast must be created on the UI thread, not the sketch thread.
            if (selectedIndex == -1 && activeArea == -1) {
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
            if (panelState == 1) {
                direction = 1;
                if (alpha < 0) {
                    alpha = 0;
                }
                // Curve hits are searched only once the fade-in has finished, outside anchor mode,
                // and after the first frame. Screen coordinates are mapped to image space through
                // offset and scale.
                if (alpha >= 255 && activeArea == -1 && frameCount > 1) {
                    // tempSearch[2] holds the hit node index, or a negative value for no hit, and
                    // tempSearch[3] tells which side of the curve was hit.
                    float[] tempSearch = graph.searchCurve(new PVector((mouseX - offsetX) / scale, (mouseY - offsetY) / scale), unitSize * 1.25f / scale);
                    if (tempSearch[2] >= 0) {
                        selectedNode = round(tempSearch[2]);
                        selectedIndex = selectedNode;
                        if (tempSearch[3] == 0) {
                            animating = true;
                            curveSide = 0;
                        } else {
                            draggingRight = true;
                            curveSide = 1;
                        }
                        anchorShape.getChild(1).setFill(color(80));
                    } else {
                        selectedIndex = -1;
                        needsReset = 1;
                        anchorShape.getChild(1).setFill(color(14));
                    }
                }
            } else if (panelState == 0) {
                if (mouseX > width - unitSize) {
                    activeTool = 1;
                    direction = -1;
                    lastPanel = 1;
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    dataReady = 1;
                }
            } else if (panelState == 2) {
                if (activeArea == -1) {
                    if (selectedNode != -1 || selectedIndex != -1) {
                        if (mouseX > width / 2 + unitSize) {
                            if (curveSide == 1) {
                                draggingRight = true;
                            } else {
                                animating = true;
                            }
                            selectedNode = selectedIndex;
                            dragState = 1;
                            dragMode = dragDivisor;
                            anchorShape.getChild(1).setFill(color(80));
                        }
                        if (mouseX < width / 2 + unitSize && mouseY < height - footerHeight / 2) {
                            menuState = 1;
                            anchorShape.getChild(2).setFill(color(47));
                            direction = 1;
                            if (alpha < 0) {
                                alpha = 0;
                            }
                        }
                        if (mouseX > unitSize && mouseX < width / 2 + unitSize && mouseY > height - footerHeight / 2) {
                            menuState = 2;
                            anchorShape.getChild(3).setFill(color(47));
                        }
                    }
                } else {
                    direction = -1;
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    if (mouseY < height - footerHeight / 2) {
                        dialogState = 1;
                        pointShape.getChild(1).setFill(color(47));
                        pointShape.getChild(7).setFill(color(47));
                    }
                    if (mouseY > height - footerHeight / 2) {
                        savedIndex = 1;
                        pointShape.getChild(2).setFill(color(47));
                        pointShape.getChild(8).setFill(color(47));
                    }
                }
            }
        } else if (dialogStep == 3) {
            if (panelState == 0) {
                if (mouseX <= unitSize || mouseX >= width - unitSize) {
                } else {
                    cellsChanged = 1;
                }
            }
        }
        gestureState = 1;
    }

    @Override
    public void mouseReleased() {
        float distVar = dist(cursorPosition.x, cursorPosition.y, mouseX, mouseY);
        float maxDetectDist = unitSize/2;
        // Release zones mirror the hit regions in mousePressed, so a button fires only when press
        // and release fall in the same region.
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
                if (activeArea == -1 && panelState == 1 && releaseZone == 1) {
                    // A release counts as a tap only if it came within clickTimeMs of the time
                    // stored in inertia and the pointer moved less than half a unit.
                    if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                        handleButton(0);
                    }
                }
                if (activeArea == 1 && panelState == 2 && releaseZone == 2) {
                    if (mouseY < height - footerHeight / 2) {
                        if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(4);
                        }
                    } else {
                        if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(5);
                        }
                    }
                }


                if (activeArea == 1 && panelState == 1 && releaseZone == 1 && gestureState != 2) {
                    PVector searchPos = new PVector((mouseX - offsetX) / scale, (mouseY - offsetY) / scale);
                    PVector searchResult = graph.findNode(searchPos, unitSize / 4 / scale);
                    float tempSearch = searchResult.y;

                    if (tempSearch >= 0) {
                        selectedNode = round(tempSearch);
                        selectedIndex = selectedNode;
                    }

                    // A tap on an existing node removes it; otherwise a new node is added below
                    boolean skipAddNode = false;
                    // A node is removed only while more than two remain, so the graph never drops
                    // below two nodes; a tap on a node in that state shows a notice and suppresses
                    // adding a new node.
                    if (selectedNode >= 0 && graph.nodeCount() > 2) {
                        graph.removeNode(selectedNode);
                        updateAnchors(-1, new PVector(0, 0));
                        // Only one mesh update runs at a time: busy is set in onPreExecute and
                        // cleared in onPostExecute, so a change made while busy is picked up only
                        // when a later event starts a new task.
                        if (busy == 0) {
                            new BackgroundTask2().execute();
                        }
                        // After removal the selection moves to the previous index, which becomes
                        // -1 when node 0 was removed.
                        selectedIndex = --selectedNode;
                        activePanel = 1;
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

                    if (activePanel == -1 && !skipAddNode) {
                        PVector targetPos = new PVector((mouseX - offsetX) / scale, (mouseY - offsetY) / scale);
                        PVector hitResult = graph.closestPoint(targetPos);

                        // If the tap is more than sqrt(2) image pixels from the closest point on
                        // the curve, the new node is anchored at the nearest point and targets the
                        // tap position; otherwise it sits exactly where the tap is.
                        if (dist(hitResult.x, hitResult.y, targetPos.x, targetPos.y) > sqrt(2)) {
                            PVector nearestPoint = findNearestPoint(targetPos);
                            graph.addNode(nearestPoint, targetPos);
                        } else {
                            graph.addNode(targetPos, targetPos);
                        }

                        selectedIndex = graph.nodeCount() - 1;
                        selectedNode = selectedIndex;

                        updateAnchors(1, targetPos);
                        if (busy == 0) {
                            new BackgroundTask2().execute();
                        }
                        dataReady = 1;
                    }
                }
                if (panelState == 0 && releaseZone == 0) {
                    if (mouseX < unitSize) {
                        dialogStep = 1;
                        direction = -1;
                        if (alpha > 255) {
                            alpha = 255;
                        }
                    }
                    if (mouseX > width - unitSize * 3 && mouseX < width - unitSize * 2) {
                        if (activeButton != 1) {
                            // These settings are stored as +1 or -1 and flipped by negation; the
                            // new value is written to preferences right away.
                            activeArea *= -1;
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("editAnchors", activeArea).apply();
                        } else {
                            dialogStep = 2;
                        }
                        direction = 1;
                        if (alpha < 0) {
                            alpha = 0;
                        }
                    }
                    if (mouseX > width - unitSize * 2 && mouseX < width - unitSize) {
                        if (activeButton != 2) {
                            gridMode *= -1;
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("showGrid", gridMode).apply();
                        } else {
                            dialogStep = 3;
                            direction = -1;
                            if (alpha > 255) {
                                alpha = 255;
                            }
                        }
                    }
                }
                if (panelState == 2 && releaseZone == 2 && activeArea == -1 && selectedIndex != -1) {
                    if (mouseX < width / 2 + unitSize && mouseY < height - footerHeight / 2) {
                        if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(1);
                        }
                    }
                    if (mouseX > unitSize && mouseX < width / 2 + unitSize && mouseY > height - footerHeight / 2) {
                        if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(2);
                        }
                    }
                    if (mouseX > width / 2 + unitSize) {
                        if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                            handleButton(3);
                        }
                    }
                    if (panelState == 2 && releaseZone == 2 && menuState == -1 && dragState == -1 && mouseX < unitSize && mouseY > height - footerHeight / 2) {
                        fishOrTwirl *= -1;
                        SharedPreferences.Editor testVar = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("fishOrTwirl", fishOrTwirl);
                        testVar.apply();
                    }
                }
                break;

            case 6:
                if (panelState == 0 && releaseZone == 0) {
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
                if (panelState == 0 && releaseZone == 0) {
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
                if (panelState == 0 && releaseZone == 0) {
                    // Integer division, so the column width is truncated to whole pixels.
                    float gridSize = width / 6;
                    // The palette row is split into six equal columns; constrain keeps the index
                    // in the 0 to 5 range of accentPalette, even at the right edge.
                    colorIndex = constrain(PApplet.floor(mouseX / gridSize), 0, 5);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("colorSet", colorIndex).apply();
                    palette[4] = accentPalette[colorIndex];

                    // Icon sizes scale with unitSize and are forced even by the shift; for
                    // unitSize 160 these are 64, 20, 32 and 56 pixels.
                    int variA = PApplet.ceil((unitSize * 32) / 160) << 1;
                    int variB = PApplet.ceil((unitSize * 10) / 160) << 1;
                    int variC = PApplet.ceil((unitSize * 16) / 160) << 1;
                    int variD = PApplet.ceil((unitSize * 28) / 160) << 1;

                    createGearImage(variA);
                    createDotImage(variB, 0);
                    createRingImage(variC, 0);
                    createDotImage(variB, 1);
                    createRingImage(variC, 1);
                    createRingIcon(variD);

                    anchorShape.getChild(7).setFill(palette[4]);
                }
                break;

            case 3:
                if (panelState == 0 && releaseZone == 0) {
                    if (cellsChanged == -1) {
                        if (mouseX > width - unitSize) {
                            dialogStep = 0;
                            direction = 1;
                            if (alpha < 0) {
                                alpha = 0;
                            }
                        }
                    }
                }
                if (mouseX < width - unitSize && panelState == 0 && releaseZone == 0) {
                    if (millis()-inertia<clickTimeMs && distVar < maxDetectDist) {
                        handleButton(6);
                    }
                }
                break;

            case 4:
                float bound1 = panelWidth;
                if (dialogMode == 1) {
                    bound1 = width;
                }
                if (panelState == 0 && releaseZone == 0) {
                    if (mouseY < unitSize) {
                        dialogStep = 1;
                    } else if (mouseX < bound1 / 2) {
                        exportMode = 0;
                        computeBounds(0);
                        anchorAction = 0;
                    } else {
                        exportMode = 1;
                        computeBounds(0);
                        anchorAction = 0;
                    }
                }
                break;

            case 5:
                if (panelState == 0 && releaseZone == 0) {
                    if (mouseY < unitSize) {
                        dialogStep = 1;
                    } else if (mouseY > unitSize * 3 / 2 && mouseY < unitSize * 5 / 2) {
                        moveNodeOrigin *= -1;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("moveNodeOrigin", moveNodeOrigin).apply();
                    } else if (mouseY > unitSize * 5 / 2 && mouseY < unitSize * 7 / 2) {
                        // Toggles dragDivisor between 1 and 2: 1 becomes 1%2+1 = 2, and 2 becomes
                        // 0+1 = 1.
                        dragDivisor %= 2;
                        dragDivisor += 1;
                        SharedPreferences.Editor testVar = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("hts", dragDivisor);
                        testVar.apply();
                    }
                }
                break;
        }
        // Any release that ended a node drag or a footer menu press starts a mesh update, unless
        // one is already running.
        if ((animating || draggingRight || menuState != -1) && busy == 0) {
            new BackgroundTask2().execute();
        }

        if (dialogState == 1 || savedIndex == 1) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider1Val", panY).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("slider2Val", baseScale).apply();
        }
        if (cellsChanged == 1) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("cells", cellCount).apply();
        }

        // Transient press state and button highlight colours are reset on every release, whichever
        // branch handled it.
        menuState = -1;
        cellsChanged = -1;
        dragMode = 1;
        activeButton = 0;
        if (selectedIndex != -1) {
            anchorShape.getChild(1).setFill(color(60));
        }
        anchorShape.getChild(2).setFill(color(33));
        anchorShape.getChild(3).setFill(color(33));
        anchorShape.getChild(4).setFill(color(33));
        pointShape.getChild(1).setFill(color(33));
        pointShape.getChild(2).setFill(color(33));
        pointShape.getChild(7).setFill(color(33));
        pointShape.getChild(8).setFill(color(33));
        if (dialogState == 1 || savedIndex == 1) {
            dialogState = -1;
            savedIndex = -1;
            direction = 1;
            alpha = 0;
        }
        animating = false;
        draggingRight = false;
        dragState = -1;
        if (activeTool == 1) {
            activeTool = -1;
            lastPanel = 1;
            dataReady = 1;
            if (activeArea == 1) {
                direction = 1;
                alpha = 0;
            }
        }
        // A release outside the dialog closes it, but only once an image is loaded, so the
        // first-run menu stays open.
        if (releaseZone != 0 && panelState != 0 && dialogStep != 0 && sourceImage != null) {
            dialogStep = 0;
            direction = 1;
            if (alpha < 0) {
                alpha = 0;
            }
        }
        // The timestamp is refreshed only on releases that barely moved, so a drag does not start
        // a new tap window.
        if (distVar < maxDetectDist) {
            inertia = millis();
        }

        // Keep the image inside the visible area after a pan or zoom
        if (gestureState == 2 || needsReset == 1) {
            // Clamp the image offset so that, measured from the viewport centre, the image can
            // move at most half its scaled size minus a margin-derived zone; the horizontal centre
            // is half the width, and the vertical centre is the middle of the band between the
            // header and the footer.
            float tempTransX = width >> 1;
            float tempTransY = height / 2;
            float imgHalfW = sourceImage.width / 2 * scale;
            float imgHalfH = sourceImage.height / 2 * scale;
            // Vertical centre of the canvas area: for height 1000, unitSize 100 and footerHeight
            // 200 this gives (1000-100-200)/2+100 = 450, not height/2.
            tempTransY = (height - unitSize - footerHeight) / 2 + unitSize;
            float tempDeltaX = offsetX;
            float tempDeltaY = offsetY;

            // The clamp zone is capped to the image half-size, so the lower bound never exceeds
            // the upper bound; a zone of 0 lets the image centre move up to its own half-size from
            // the viewport centre.
            float clampZoneX = constrain(tempTransX - margin / 2, 0, imgHalfW);
            float clampZoneY = constrain(tempTransY - margin / 2 - unitSize, 0, imgHalfH);
            offsetX = constrain(offsetX - tempTransX, -imgHalfW + clampZoneX, imgHalfW - clampZoneX) + tempTransX;
            offsetY = constrain(offsetY - tempTransY, -imgHalfH + clampZoneY, imgHalfH - clampZoneY) + tempTransY;

            // The clamped translation and scale are persisted so the view is restored on the next
            // start.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transX", offsetX).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("transY", offsetY).apply();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("imgSize", scale).apply();

            // Record how far the clamp moved the image, so later frames can use the correction.
            dragDeltaX = tempDeltaX - offsetX;
            dragDeltaY = tempDeltaY - offsetY;
            if (gestureState == 2) {
                gestureState = 0;
                inertia = 0;
            }
            if (needsReset == 1) {
                needsReset = 0;
            }
        }
        // panelState is reset to -1 so that the next gesture starts without a press region.
        panelState = -1;
    }
}
