package com.dravotor.mls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {

    /* ----------------------------------
        Variables
    ---------------------------------- */

    //  WarpGrid
    private int unitSize;
    private static WarpMesh graph;
    private int footerHeight;
    private int selectedNode = -1;
    private float margin;

    //  UI
    private PImage brushIcon;
    private PImage eraserIcon;
    private PImage lockIcon;
    private int colorIndex = 4;
    private int iconSize;
    private PShape pointShape;
    private PImage pointImage;
    private float scale;
    private float offsetX;
    private float offsetY;
    private PGraphics buffer;
    private int cacheType;
    private long maxPixels = 3072L * 1000L;
    private boolean draggingRight = false;
    private int animFrame = 0;
    private int[] palette;

    //  Loading
    private int maxSquare;

    private static PImage sourceImage;
    private static int gridCols;
    private static int gridRows;
    private static float[][] gridVertices;
    private float dragStartX2 = 0;
    private int exportState = -1;

    //  Export
    private int gridMode = -1;
    private int dialogStep = 1;
    private int exportFlag = 0;

    //  Colors
    private int[] accentPalette = {
            0xFFCE93D8,
            0xFF448AFF,
            0xFF81D4FA,
            0xFF009688,
            0xFFFFEB3B,
            0xFFFF3D00
    };
    static float angleOffset;


    private void buildShape(){
        pointShape = createShape(GROUP);

        // This is integer division, so any fraction of unitSize/8 is dropped before it becomes a
        // float.
        float buttonWidth = unitSize/8;
        float footerCenter = (width - footerHeight/2);
        float buttonSpan = footerCenter - buttonWidth/2 - buttonWidth*3;
        float buttonCenter = buttonWidth/2 + footerHeight/2 + buttonSpan/(float)2;
        float buttonEdge   = buttonWidth/2 + footerHeight/2 + buttonSpan/(float)3;

        // The integer division happens before ceil, so ceil has no effect. For example, unitSize =
        // 320 gives 6 * 2 = 12, used as the corner radius.
        int numVerts = ceil(3 * unitSize/160)*2;

        fill(palette[2]);
        PShape colorFooter2 = createShape(RECT, 0, height-footerHeight, width, footerHeight);
        fill(33);
        PShape borderFooter1 = createShape(RECT, buttonWidth, height-footerHeight + buttonWidth, width-buttonWidth*2, footerHeight/2 - buttonWidth*3/2, numVerts);
        PShape borderFooter2 = createShape(RECT, buttonWidth, height-footerHeight/2 + buttonWidth/2, width-buttonWidth*2, footerHeight/2 - buttonWidth*3/2, numVerts);

        // Footer controls
        fill(80);
        PShape drawIcon = createShape(RECT, footerHeight/2 + buttonWidth/2,
                height -footerHeight*3/4 + buttonWidth/4 - iconSize/6,
                width-footerHeight/2 - buttonWidth/2 - buttonWidth*3, iconSize/3);
        PShape eraseIcon = createShape(RECT, footerHeight/2 + buttonWidth/2,
                height -footerHeight/4 - buttonWidth/4 - iconSize/6,
                width-footerHeight/2 - buttonWidth/2 - buttonWidth*3, iconSize/3);

        PShape drawButtonI = createShape( RECT, buttonCenter-iconSize/2,
                height -footerHeight*3/4 + buttonWidth/4 - iconSize/2,
                iconSize, iconSize);
        PShape eraseButtonI = createShape(RECT, buttonEdge-iconSize/2,
                height -footerHeight/4 - buttonWidth/4 - iconSize/2,
                iconSize, iconSize);
        fill(33);
        PShape drawButtonF = createShape(RECT, buttonCenter-iconSize/6,
                height -footerHeight*3/4 + buttonWidth/4 - iconSize/6,
                iconSize/3, iconSize/3);
        PShape eraseButtonF = createShape(RECT, buttonEdge-iconSize/6,
                height -footerHeight/4 - buttonWidth/4 - iconSize/6,
                iconSize/3, iconSize/3);

        fill(22);
        PShape divider = createShape(RECT, 0, height-footerHeight-1, width, 2);

        // Children draw in the order they are added, so the divider is added last and sits on top
        // of the footer.
        pointShape.addChild(colorFooter2);
        pointShape.addChild(borderFooter1);
        pointShape.addChild(borderFooter2);
        pointShape.addChild(drawIcon);
        pointShape.addChild(eraseIcon);

        pointShape.addChild(drawButtonI);
        pointShape.addChild(eraseButtonI);
        pointShape.addChild(drawButtonF);
        pointShape.addChild(eraseButtonF);

        pointShape.addChild(divider);
    }

    private void drawScene(){
        float toolSize = (float) unitSize;
        float toolDist = unitSize*3f/2;

        buffer.beginDraw();
        buffer.background(palette[0]);
        buffer.pushMatrix();
        // The buffer is drawn at twice the scale, and this shift puts the point under the touch at
        // the buffer's centre, so the magnifier shows the area around the finger.
        buffer.translate(offsetX*2 + buffer.width/2 - mouseX*2, offsetY*2 + buffer.height/2 - mouseY*2);

        buffer.noStroke();
        buffer.textureMode(IMAGE);

        // Draw the source image textured onto the warped grid
        if (sourceImage != null) {
            int cols = gridCols;
            // Vertices are stored row by row, with gridCols + 1 entries per row, so the grid needs
            // (gridRows + 1) * (gridCols + 1) entries. Each strip joins row j to row j + 1.
            for (int j = 0; j < gridRows; j++) {
                buffer.beginShape(TRIANGLE_STRIP);
                buffer.texture(sourceImage);
                for (int i = 0; i <= cols; i++) {
                    // Vertex on the current row
                    buffer.vertex(
                            gridVertices[j * (cols + 1) + i][0] * scale * 2,
                            gridVertices[j * (cols + 1) + i][1] * scale * 2,
                            i * sourceImage.width / cols,
                            j * sourceImage.height / gridRows
                    );
                    // Vertex on the next row
                    buffer.vertex(
                            gridVertices[(j + 1) * (cols + 1) + i][0] * scale * 2,
                            gridVertices[(j + 1) * (cols + 1) + i][1] * scale * 2,
                            i * sourceImage.width / cols,
                            (j + 1) * sourceImage.height / gridRows
                    );
                }
                buffer.endShape();
            }
        }

        buffer.pushStyle();
        for (int i = 0; i < graph.getPointCount(); i++) {
            PVector point = graph.getPosition(i);

            buffer.pushMatrix();
            buffer.translate(point.x * scale * 2, point.y * scale * 2);

            buffer.image(pointImage, -pointImage.width/2, -pointImage.height/2);

            buffer.popMatrix();
        }
        buffer.popStyle();

        buffer.popMatrix();
        buffer.endDraw();

        pushMatrix();
        // Magnifier follows the touch as a circle, otherwise it is parked off screen
        int fvShape;
        // The magnifier only shows between the top band and the footer. It sits toolDist above the
        // finger, or below it when it would leave the top of the screen.
        if (mousePressed && mouseY > unitSize && mouseY < height-footerHeight) {
            translate(mouseX, (mouseY > unitSize + toolSize + toolDist) ? mouseY-toolDist:mouseY+toolDist);
            fvShape = 24;
        } else {
            // When idle it is drawn as a triangle with 3 vertices, parked just off the top-left
            // corner.
            translate(-toolSize, -toolSize);
            fvShape = 3;
        }

        beginShape();
        textureMode(IMAGE);
        texture(buffer);
        for (int i = 0; i < fvShape; i++) {
            float theta = i * (TWO_PI/fvShape);
            float x = cos(theta)*toolSize;
            float y = sin(theta)*toolSize;
            // Texture coordinates are offset by half the buffer size, so the circle's centre
            // samples the buffer's centre, which is the point under the touch.
            vertex(x, y, (x + buffer.width/2), (y + buffer.height/2));
        }
        endShape(CLOSE);
        beginShape();
        textureMode(IMAGE);
        texture(eraserIcon);
        for (int i = 0; i < fvShape; i++) {
            float theta = i * (TWO_PI/fvShape);
            // The ring is unitSize/24 larger than the lens, so it shows as a border around it.
            float x = cos(theta)*(toolSize + unitSize/24);
            float y = sin(theta)*(toolSize + unitSize/24);
            vertex(x, y, (x + eraserIcon.width/2), (y + eraserIcon.height/2));
        }
        endShape(CLOSE);
        // lockIcon is drawn from the translated origin, so its top-left corner sits at the lens
        // centre.
        image(lockIcon, 0, 0);

        popMatrix();
    }

    /* ----------------------------------
    Computations
    ---------------------------------- */

    static class BackgroundTask2 extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            computeForces();
            return "done";
        }

        @Override
        public void onPreExecute() {
            taskState = 1;
            busy = 1;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("done")) {
                taskState = -1;
                busy = 0;
            }
        }
    }

    /* ----------------------------------
        Loading
    ---------------------------------- */

    private int readRotation(Uri uri) {
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(uri);

            b.h.a.a_2 reader = new b.h.a.a_2(inputStream);
            int orientation =  reader.a("Orientation", 1);
            int rotation = 0;

            // EXIF orientation values mapped to clockwise rotation
            switch (orientation) {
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

            inputStream.close();
            return  rotation;
        } catch(IOException e){
            // If the stream cannot be read, the image is treated as unrotated.
            return 0;
        }
    }

    private Bitmap loadScaledBitmap(Uri imageUri, int rotation) {
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            g.removeCache(sourceImage);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // This pass decodes bounds only and uses up the stream, so the stream is reopened
            // before the real decode.
            BitmapFactory.decodeStream(inputStream, null, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // Pick a pixel budget from the reported memory size
            int totalMemory = round(readTotalMemory()/1000000L);
            float stepMemory = totalMemory/512f;
            int maxMemory = round(stepMemory);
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
                for (int i=0;i<scaleStep;i++){
                    scaleSize = scaleSize*2;
                    if(imageWidth * imageHeight/(scaleSize*scaleSize) > maxPixels) scaleStep++;
                }
            }

            // Keep both sides within the 4096 pixel texture limit
            for (int i=0;i<scaleStep;i++){
                if(imageWidth/scaleSize > 4096 || imageHeight/scaleSize > 4096) {
                    scaleSize = scaleSize*2;
                    scaleStep++;
                }
            }

            inputStream.close();
            BitmapFactory.Options selectedOptions = new BitmapFactory.Options();
            // inSampleSize stays a power of two, because both loops only ever double it.
            selectedOptions.inSampleSize = scaleSize;

            inputStream = getActivity().getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, selectedOptions);
            inputStream.close();

            if(rotation > 0){
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The rotation makes a new, filtered bitmap. Width and height swap for 90 and 270.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            return bitmap;

        } catch (IOException e) {
            return null;
        }
    }

    private PVector findNearestPoint(PVector targetPoint) {
        float minDistance = 1e9f;

        // Check existing vertices in the grid
        exportState = -1;
        for (int i = 0; i < gridVertices.length; i++) {
            float distance = dist(targetPoint.x, targetPoint.y, gridVertices[i][0], gridVertices[i][1]);
            if (distance < minDistance) {
                minDistance = distance;
                exportState = i;
            }
        }

        // Convert vertex index to grid coordinates
        int gridX = exportState % (gridCols + 1);
        int gridY = floor(exportState / (gridCols + 1));

        float testX = (-sourceImage.width/2) + (sourceImage.width/gridCols)*gridX;
        float testY = (-sourceImage.height/2) + (sourceImage.height/gridRows)*gridY;

        PVector testPoint = graph.warpPoint(testX, testY);

        float distance = dist(testPoint.x, testPoint.y, targetPoint.x, targetPoint.y);

        // 0.4 is the distance at which a warped point counts as matching the target.
        if (distance < 0.4f) {
            exportFlag = -1;
            return new PVector(testX, testY);

        } else {
            float closestPDistance = 1e6f;
            exportFlag = 0;

            PVector testPoint2 = new PVector(testX, testY);
            PVector warpedPoint2 = graph.warp(testPoint2);
            float dXStep2 = sourceImage.width / gridCols;
            float dYStep2 = sourceImage.height/ gridRows;

            float nudgeX = 0;
            float nudgeY = 0;

            float resScale = 1.0f;

            // Refine the unwarped position by halving the search step each round
            while (dist(warpedPoint2.x, warpedPoint2.y, targetPoint.x, targetPoint.y) > 0.4f && exportFlag < 23) {

                for (int j = -1; j < 2; j += 2) {
                    for (int i = -1; i < 2; i += 2) {
                        // The step is held at 1 or more, so later rounds do not shrink to zero.
                        float testX2 = testPoint2.x + constrain(dXStep2/2/resScale, 1, dXStep2) * i;
                        float testY2 = testPoint2.y + constrain(dYStep2/2/resScale, 1, dYStep2) * j;

                        warpedPoint2 = graph.warpPoint(testX2, testY2);

                        float newDistance = dist(targetPoint.x, targetPoint.y, warpedPoint2.x, warpedPoint2.y);
                        // Because of <=, the later of two equally close candidates wins.
                        if (newDistance <= closestPDistance) {
                            nudgeX = testPoint2.x + constrain(dXStep2/4/resScale, 1, dXStep2) * i;
                            nudgeY = testPoint2.y + constrain(dYStep2/4/resScale, 1, dYStep2) * j;
                            closestPDistance = newDistance;
                        }
                    }
                }
                testPoint2.set(nudgeX, nudgeY);
                resScale = resScale*2;
                exportFlag += 1;
            }
            return testPoint2;
        }
    }

    public static PVector distort(PVector inputPoint, float radius, float innerRadius, float gridLim, float innerSkew, float maxSkew, int distortionType) {
        float distortX = inputPoint.x;
        float distortY = inputPoint.y;
        // This is the squared distance, so innerRadius is compared as a squared radius. Skipping
        // values of 1 or less avoids dividing by a near-zero distance at the centre.
        float distance = distortX * distortX + distortY * distortY;

        PVector skew;

        // Points outside the inner radius or at the centre are left unchanged
        if (distance >= innerRadius || distance <= 1) {
            skew = new PVector();

        } else {
            // This rotates the caller's vector in place, so the PVector passed in is changed.
            inputPoint.rotate(angleOffset);
            distance = sqrt(distance);

            switch (distortionType) {
                case 0:
                    skew = new PVector();
                    // Capped inner sphere distortion
                    float skewFactor = exp(gridLim);
                    // The -0.75 makes the result a displacement relative to the point, so a factor
                    // of 0 leaves the point where it is.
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
                    skew.set((cos(twistAngle)*distance - inputPoint.x) * maxSkew, (sin(twistAngle)*distance - inputPoint.y)*maxSkew);
                    break;
                case 2:
                    // Spiral + Inner sphere (combines both effects)
                    float twistAngle2 = atan2(inputPoint.y, inputPoint.x) + innerSkew * (radius - distance) / radius;
                    float distortedDistance = exp(gridLim);
                    // Here +0.25 makes this a scale on the distance rather than a displacement,
                    // because it multiplies distance below.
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

    private void drawGrid() {
        if (gridMode == 1 || dialogStep == 3) {
            pushMatrix();
            // The grid is pushed back along z so it draws behind the overlays.
            translate(0, 0, -80);

            noFill();
            // The stroke weight is divided by scale, so the lines keep a constant on-screen width
            // when zoomed.
            strokeWeight(1f/scale);
            stroke(255, 160f);

            stroke(accentPalette[colorIndex], 160);
            // While dragging to the right, the grid is drawn more transparent (alpha 100 instead
            // of 160).
            if (draggingRight) {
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
     * This returns the signed shortest turn from b to a, in -PI..PI. Both angles are first wrapped
     * into [0, TWO_PI). For example, a = 0.1 and b = 6.2 gives +0.183, not -6.1.
     */
    public static float angleDiff(float a, float b){
        a = ((a % TWO_PI) + TWO_PI) % TWO_PI;
        b = ((b % TWO_PI) + TWO_PI) % TWO_PI;

        if (b > a) {
            float forward = b-a;
            float backward = a+TWO_PI-b;

            return forward<=backward ? -forward:backward;
        } else {
            float forward = a-b;
            float backward = b+TWO_PI-a;

            return forward<=backward ? forward:-backward;
        }
    }
    /**
     * This is a weighted circular mean, which avoids the wrap problem at TWO_PI. weights must have
     * at least angles.size() entries. Empty input or zero total weight gives atan2(0, 0), which is
     * 0.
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
}
