package com.dravotor.mls;

import android.os.AsyncTask;

import ketai.ui.KetaiGesture;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;

public class Mls extends PApplet {
	
	/**
	 * Static so the static AsyncTask subclasses and the static compute methods can reach the same
	 * state without an applet instance.
	 */
	private static Graph graph;
	private static PImage savedLayout;
	private static int screen;
	private static float[][] gridVertices;
	public static float[][] anchorPoints;
	private static int activeTool = -1;
	private KetaiGesture gestureDetector;
	private PImage backIcon, pointImage, editIcon, tabIcon, arrowIcon, toolIcon, gridIcon, checkIcon;
	private PImage resizeIcon, nodeDot, nodeRing, selectedNodeDot, selectedNodeRing;
	private PShape backgroundShape;
	private PGraphics buffer;
	private float[][] bounds;
	private float scale, offsetX, offsetY, margin;
	private int selectedNode = -1, cellCount, alpha = 255, direction = 1, unitSize, touchX, touchY;
	private boolean animating = false, highlightSelection = false;
	private int colorIndex = 4, activeButton = 0, gridMode = -1, selectedIndex = -1, cacheType = -1,
			touchState = -1;

	private int[] palette, accentColors = {-7094315, -53065, -15746, -956928, -9119576, -16731304};

	private PVector dragOffset;

	/**
	 * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker thread, so the flags set here change on the UI thread on both sides of the background
	 * work.
	 */
	static class BackgroundTask2 extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {
			taskState = 1;
			busy = 1;
		}

		@Override
		protected String doInBackground(Void... params) {
			computeForces();
			return "done";
		}

		@Override
		protected void onPostExecute(String result) {
			// The flags are only cleared when doInBackground returned "done". Any other result
			// leaves them set.
			if (result.equals("done")) {
				taskState = -1;
				busy = 0;
			}

		}

	}

	static class ComputeTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {
			taskState = 1;
		}

		@Override
		protected String doInBackground(Void... params) {
			computeNodeLayout();
			return "done";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("done"))
				taskState = -1;

		}

	}

	static class BackgroundTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {
			taskState = 1;
		}

		@Override
		protected String doInBackground(Void... params) {
			computeEdgeLayout();
			return "done";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("done"))
				taskState = -1;

		}

	}

	/**
	 * Draws every node in one pass: its link to the anchor, an optional radius ring, and the node
	 * marker. All sizes are divided by scale so they keep a constant on-screen size at any zoom.
	 */
	private void drawNodes() {
		// The fade is read before alpha is stepped, so this frame uses the previous value. alpha
		// itself is never clamped and only constrained here. At 20 per frame, a fade from 0 to 255
		// takes 13 frames.
		int fade = PApplet.constrain(alpha, 0, 255);
		alpha += direction * 20;
		// Once the fade reaches 0, nothing is drawn and pushStyle/popStyle are skipped as a pair.
		if (fade > 0) {
			pushStyle();
			for (int i = 0; i < graph.nodeCount(); i++) {
				float nodeAlpha = fade;
				tint(255, nodeAlpha);
				// When another node is highlighted outside grid mode 1, this node is drawn 120
				// alpha steps dimmer.
				if (selectedIndex != i && gridMode != 1 && highlightSelection) {
					tint(255, PApplet.constrain(fade - 120, 0, 255));
				}
				PVector vector = graph.nodePosition(i);
				float dx = PApplet.abs(vector.x - anchorPoints[i][0]);
				float dy = PApplet.abs(vector.y - anchorPoints[i][1]);
				int dotWidth = nodeDot.width;
				// Link the node to its anchor once it has moved off the anchor dot
				if (dx >= dotWidth / scale / 2.0F || dy >= dotWidth / scale / 2.0F) {
					float dist = PApplet.dist(anchorPoints[i][0], anchorPoints[i][1], vector.x, vector.y);
					// The arguments are (dx, dy), so the angle is measured from the +y axis.
					// Rotating by PI/2 minus it points local +x at the node, which lets the rect
					// run from 0 to dist.
					float angle = PApplet.atan2(-anchorPoints[i][0] + vector.x, -anchorPoints[i][1] + vector.y);
					pushMatrix();
					translate(anchorPoints[i][0], anchorPoints[i][1]);
					rotate(1.5707964F - angle);
					int outerAlpha = fade - 195;
					fill(palette[4], PApplet.constrain(outerAlpha, 0, 255));
					if (selectedIndex != i && gridMode != 1 && highlightSelection) {
						fill(palette[4], PApplet.constrain(fade - 240, 0, 255));
					}
					if (selectedIndex == i && gridMode == -1) {
						fill(accentColors[colorIndex], PApplet.constrain(outerAlpha, 0, 255));
					}
					// The outer 4 px strip is much fainter (fade - 195) than the inner 2 px strip
					// (fade - 60) drawn over it, which gives a soft edge.
					rect(0.0F, -2.0F / scale, dist, 4.0F / scale);
					int innerAlpha = fade - 60;
					fill(palette[4], PApplet.constrain(innerAlpha, 0, 255));
					if (selectedIndex != i && gridMode != 1 && highlightSelection) {
						fill(palette[4], PApplet.constrain(fade - 120, 0, 255));
					}
					if (selectedIndex == i && gridMode == -1) {
						fill(accentColors[colorIndex], PApplet.constrain(innerAlpha, 0, 255));
					}
					rect(0.0F, -1.0F / scale, dist, 2.0F / scale);
					popMatrix();
					PImage image;
					if (selectedIndex == i && gridMode == -1) {
						image = selectedNodeDot;
					} else {
						image = nodeDot;
					}
					image(image, anchorPoints[i][0], anchorPoints[i][1], image.width / scale, image.height / scale);
				}
				// Column 4 of an anchor row is a radius. The ring is drawn only when it is
				// positive and is pushed back 60 in z.
				if (anchorPoints[i][4] > 0.0F) {
					pushMatrix();
					translate(0.0F, 0.0F, -60.0F);
					noFill();
					strokeWeight(2.0F / scale);
					stroke(palette[4], nodeAlpha);
					if (selectedIndex != i && gridMode != 1 && highlightSelection) {
						stroke(palette[4], PApplet.constrain(fade - 120, 0, 255));
					}
					if (selectedIndex == i && gridMode == -1) {
						stroke(accentColors[colorIndex], nodeAlpha);
					}
					ellipse(vector.x, vector.y, anchorPoints[i][4] * 2.0F, anchorPoints[i][4] * 2.0F);
					noStroke();
					popMatrix();
				}
				if (gridMode == -1) {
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
					// Undoing the zoom means the radius below is in screen pixels. With unitSize
					// 160, that is about 28.6 px.
					scale(1.0F / scale);
					beginShape();
					textureMode(2);
					texture(pointImage);
					float radius = unitSize / 5.6F;
					float step = 6.2831855F / 24;
					for (int j = 0; j < 24; j++) {
						float argument = j * step;
						float xPos = PApplet.cos(argument) * radius;
						float yPos = PApplet.sin(argument) * radius;
						// textureMode 2 takes u and v in image pixels, so offsetting by half the
						// image size centres the texture on the node.
						vertex(xPos, yPos, pointImage.width / 2 + xPos, pointImage.height / 2 + yPos);
					}
					endShape(2);
					popMatrix();
				}
			}
			noTint();
			popStyle();
		}
	}

	private void createCheckIcon(int size) {
		// The icon builders draw into their own Android2D buffer at the given pixel size and keep
		// the buffer as the image.
		PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
		pgraphics.smooth(8);
		pgraphics.beginDraw();
		pgraphics.strokeCap(1);
		pgraphics.noFill();
		pgraphics.stroke(-1);
		pgraphics.strokeWeight(size / 12);
		pgraphics.pushMatrix();
		float center = size >> 1;
		pgraphics.translate(center, center);
		pgraphics.rotate(0.7853982F);
		// The products are divided as ints before becoming floats. For example, size 100 gives
		// stemX 7, not 7.8.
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

	private void createTopBar() {
		fill(palette[1]);
		backgroundShape = createShape(30, 0.0F, 0.0F, width, unitSize);
	}

	private void createArrowIcon(int size) {
		PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
		pgraphics.smooth(8);
		pgraphics.beginDraw();
		pgraphics.noFill();
		pgraphics.strokeCap(1);
		pgraphics.strokeJoin(8);
		pgraphics.stroke(-1, 255);
		pgraphics.strokeWeight(size * 16 / 192);
		float center = size / 2;
		pgraphics.translate(center, center);
		pgraphics.rotate(-0.7853982F);
		pgraphics.beginShape();
		float near = -size * 100 / 512;
		float far = size * 120 / 512;
		pgraphics.vertex(near, far);
		pgraphics.vertex(near, near);
		pgraphics.vertex(far, near);
		pgraphics.endShape();
		pgraphics.line(near, near, far, far);
		pgraphics.endDraw();
		arrowIcon = pgraphics;
	}

	private void createNodeRing(int size, int variant) {
		PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
		pgraphics.smooth(8);
		pgraphics.beginDraw();
		int ringWidth = size * 84 / 512;
		pgraphics.stroke(variant == 0 ? palette[4] : accentColors[colorIndex], 255);
		pgraphics.strokeWeight(ringWidth);
		pgraphics.fill(255, 255);
		// An even colorIndex switches the fill to dark grey 33 instead of white. The same rule is
		// used in createGearImage.
		if (colorIndex % 2 == 0)
			pgraphics.fill(33);
		float center = size / 2;
		float diameter = size - ringWidth * 2;
		pgraphics.ellipse(center, center, diameter, diameter);
		pgraphics.endDraw();
		if (variant == 0) {
			nodeRing = pgraphics;
		} else {
			selectedNodeRing = pgraphics;
		}
	}

	static void computeEdgeLayout() {
		layoutEdges();
	}

	private void createGearImage(final int size) {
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
		// The lower bound of 1 keeps the cross visible on tiny sizes. For example, size 20 gives
		// 22*20/512 = 0, which is raised to 1.
		final float rectWidth = PApplet.constrain(size * 22 / 512, 1, size * 22 / 512),
				rectHeight = PApplet.constrain(size * 130 / 512, 1, size * 130 / 512);
		pgraphics.rect(-rectWidth, -rectHeight, rectWidth * 2, rectHeight * 2);
		pgraphics.rect(-rectHeight, -rectWidth, rectHeight * 2, rectWidth * 2);
		pgraphics.popMatrix();
		pgraphics.endDraw();
		pointImage = pgraphics;
	}

	static void computeNodeLayout() {
		layoutNodes();
	}

	private void createWaveImage(int size) {
		PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
		pgraphics.smooth(8);
		pgraphics.beginDraw();
		pgraphics.fill(255);
		pgraphics.noStroke();
		// This works out to 56/400*5 = 0.7, the exponent that shapes the wave's width.
		float power = PApplet.map(56, 0, 400, 0, 5);
		float amplitude = size * 250 / 512;
		float b = size * 240 / 512;
		pgraphics.beginShape();
		// 90 steps of 4 degrees cover 0 to 356 degrees. The vertex after the loop repeats the 0
		// degree point to close the outline.
		for (int i = 0; i < 90; i++)
			pgraphics.vertex(
					size / 2 + PApplet.sin(PApplet.radians(i * 4)) * PApplet.pow(PApplet.sin(PApplet.radians(i * 4) / 2), power) * amplitude * 0.85f,
					size - (size / 2 + PApplet.cos(PApplet.radians(i * 4)) * b));
		pgraphics.vertex(
				size / 2 + PApplet.sin(PApplet.radians(0)) * PApplet.pow(PApplet.sin(PApplet.radians(0) / 2), power) * amplitude * 0.85f,
				size - (size / 2 + PApplet.cos(PApplet.radians(0)) * b));
		pgraphics.endShape(CLOSE);
		pgraphics.endDraw();
		tabIcon = pgraphics;
	}

	static void computeForces() {
		saveLayout();
	}

	/**
	 * Bounds are only recomputed when capacity is 0. The ±1,000,000 starting values assume all
	 * grid coordinates lie inside that range.
	 */
	private void computeBounds(int capacity) {
		if (capacity == 0) {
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
			// After this, bounds[1] holds the width and height, not the maximum corner.
			bounds[1][0] -= bounds[0][0];
			bounds[1][1] -= bounds[0][1];
		}
	}

	private void drawAddRemoveHint() {
		// The radius is rounded up and doubled. For example, unitSize 160 gives 14, which becomes
		// 28.
		int cornerRadius = PApplet.ceil(unitSize * 14 / 160) << 1;
		pushMatrix();
		// Gentle vertical bobbing of the hint bubble
		float bob = PApplet.sin(frameCount / 12.566371F);
		translate(0.0F, bob * (unitSize / 8) + unitSize / 8);
		fill(255);
		triangle(width - unitSize * 5 / 2, unitSize * 1.2F, width - unitSize * 5 / 2 + 40, unitSize * 1.8F,
				width - unitSize * 5 / 2 - 40, unitSize * 1.8F);
		rectMode(3);
		rect(width - unitSize * 5 / 2, unitSize * 1.7F, unitSize * 3, unitSize * 2 / 3, cornerRadius);
		rectMode(0);
		textAlign(3, 3);
		fill(47);
		text("Add & Remove Nodes", width - unitSize * 5 / 2, unitSize * 1.7F);
		popMatrix();
	}

	private void createResizeIcon(int size) {
		PGraphics pgraphics = createGraphics(size, size, "processing.core.PGraphicsAndroid2D");
		pgraphics.smooth(8);
		pgraphics.beginDraw();
		pgraphics.noFill();
		pgraphics.strokeWeight(size / 12);
		pgraphics.strokeJoin(2);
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
		// The diagonal is split into 5 dash lengths and 4 gaps. The first and last dash lengths
		// are left empty, so three dashes are centred along it.
		float gap = (diagonal - 5.0F * dash) / 4.0F;
		// Three dashes along the diagonal
		pgraphics.pushMatrix();
		pgraphics.rotate(-0.7853982F);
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

	private void drawToolbar() {
		int cornerRadius = PApplet.ceil(unitSize * 14 / 160) << 1;
		// When both toggles are on, one two-button-wide background covers the edit and grid
		// buttons.
		if (gridMode == 1 && cacheType == 1) {
			fill(47);
			rect(width - unitSize * 3, 0.0F, unitSize * 2, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
			rect(width - unitSize * 3, unitSize, unitSize * 2, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
		} else {
			if (gridMode == 1) {
				fill(47);
				rect(width - unitSize * 3, 0.0F, unitSize, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
				rect(width - unitSize * 3, unitSize, unitSize, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
			}
			if (cacheType == 1) {
				fill(47);
				rect(width - unitSize * 2, 0.0F, unitSize, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
				rect(width - unitSize * 2, unitSize, unitSize, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
			}
		}
		// Highlight the toolbar button under the finger
		if (touchState == 0 && mouseY < unitSize) {
			float buttonX;
			if (mouseX < unitSize) {
				buttonX = 0.0F;
			} else if (mouseX > width - unitSize * 3) {
				// This snaps the touch to a button column counted from the right edge. For
				// example, width 1080, unitSize 160 and mouseX 1000 give ceil(80/160) = 1, so x =
				// 920.
				buttonX = width - PApplet.ceil((float) (width - mouseX) / unitSize) * unitSize;
			} else {
				buttonX = -1.0F;
			}
			if (buttonX != -1.0F) {
				fill(47);
				// The touch highlight uses the accent colour when the button's mode is already on,
				// and palette[4] when it is the active button.
				if (mouseX > width - unitSize * 3 && mouseX < width - unitSize * 2) {
					if (gridMode == 1)
						fill(palette[1]);
					if (activeButton == 1)
						fill(palette[4]);
				} else if (mouseX > width - unitSize * 2 && mouseX < width - unitSize) {
					if (cacheType == 1)
						fill(palette[1]);
					if (activeButton == 2)
						fill(palette[4]);
				}
				rect(buttonX, 0.0F, unitSize, unitSize, cornerRadius, cornerRadius, 0.0F, 0.0F);
				rect(buttonX, unitSize, unitSize, 0.0F, -cornerRadius, -cornerRadius, 0.0F, 0.0F);
			}
		}
		// The small corner triangle is offset by unitSize/12 and marks the edit and grid icons.
		float markerSize = unitSize / 9;
		image(backIcon, unitSize / 2, unitSize / 2);
		tint(255);
		if (gridMode == 1 && activeButton != 1)
			tint(palette[4]);
		image(editIcon, width - unitSize * 5 / 2, unitSize / 2);
		pushMatrix();
		translate(unitSize / 12, unitSize / 12);
		fill(palette[4]);
		float cornerX = width - unitSize * 5 / 2 + editIcon.width / 2;
		float cornerY = unitSize / 2 + editIcon.height / 2;
		triangle(cornerX, cornerY - markerSize, cornerX, cornerY, cornerX - markerSize, cornerY);
		popMatrix();
		tint(255);
		if (cacheType == 1 && activeButton != 2)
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
		if (activeTool == 1)
			tint(palette[4]);
		image(toolIcon, width - unitSize / 2, unitSize / 2);
		noTint();
	}
}
