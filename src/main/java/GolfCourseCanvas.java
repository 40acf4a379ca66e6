/*
 * Renders a golf hole and simulates shots on it, as an LCDUI canvas that also turns key presses
 * and soft-key commands into input flags. loadHole decodes the hole's polygon shapes, markers and
 * height map, and precomputes shading. renderOverview rasterises the shapes into two top-down map
 * images, and renderView ray-casts a perspective view from the ball along the aim into viewBuffer.
 * drawGameView composites these images with the ball, weather, golfer and text each frame. A shot
 * runs through chooseBestClub or updateAim, then beginShot, then repeated updateBallPhysics calls
 * until it returns false; all of these read and write the per-ball arrays indexed by ballIndex.
 * initBuffers must run before loadHole, and loadHole must run before any rendering or physics,
 * because they allocate and fill the shared scratch arrays and shapes.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is held in public fields. Per-ball arrays are indexed by ballIndex, so every method
 * acts on the ball that ballIndex selects when it is called.
 */
public class GolfCourseCanvas extends Canvas implements CommandListener {
    /**
     * One generator serves both rendering noise and gameplay randomness. renderView reseeds it
     * from the camera position, so later gameplay draws also depend on where the view was last
     * rendered.
     */
    public Random random = new Random();

    public JavaGolfMIDlet midlet;
    public Image viewBuffer;

    /**
     * Index 0 holds the whole hole fitted into 236x80 at fitScale; index 1 holds an 80x80 close-up
     * around the type 8 shape at viewScale.
     */
    public Image[] overviewImages;
    /**
     * Scratch copy of one shape with its vertices replaced by screen x and sub-pixel row. loadHole
     * sizes it to hold the largest subdivided shape.
     */
    public int[] projectedPoints;
    /**
     * Scratch raster of surface types. renderOverview uses up to 236x80 entries of it; renderView
     * uses 240 columns by 234 rows, which is two rows for each ray-cast row.
     */
    public byte[] pixelTypes;
    /**
     * X positions where the current scanline meets polygon edges, in half-pixel units relative to
     * the fill box. The capacity is 128 crossings.
     */
    public int[] crossings;
    /**
     * Polygon vertices relative to the fill box, doubled and offset by one so they are odd. A
     * vertex therefore never lies exactly on a scanline, and the sign tests never see zero.
     */
    public int[] edgeScratch;
    /**
     * For each screen column, the screen row down to which terrain has been drawn so far in
     * renderView.
     */
    public int[] horizonY;
    /**
     * Panorama strip drawn behind the terrain; index 1 is used while weatherTimers for the ball is
     * positive.
     */
    public Image[] horizonImages;
    /**
     * customCourse value for which horizonImages were loaded, so the images are reloaded only when
     * it changes.
     */
    public int cachedVariant;
    /**
     * Each shape is laid out as: [0] surface type, [1..4] bounding box min x, min y, max x, max y,
     * [5,6] first vertex, then further x,y pairs, with the last pair repeating the first.
     * Coordinates are the file values shifted left by 4.
     */
    public short[][] courseShapes;
    public byte markerCount;
    /**
     * Target points as x,y pairs in file units; chooseBestClub shifts them left by 8 into ball
     * coordinates.
     */
    public short[] markers = new short[4];
    public int mapWidth;
    public int mapHeight;
    /**
     * mapWidth by mapHeight signed heights. One cell spans 2048 ball-coordinate units, because
     * heightAt divides coordinates by 8 and then by 256.
     */
    public byte[] heightMap;
    /**
     * Per-cell light level from 0 to 64, computed in loadHole; border cells are fixed at 32.
     */
    public byte[] shadeMap;
    /**
     * Five bytes per surface type: [0] speed kept per bounce or roll step out of 256, [1] and [2]
     * the range of lie quality on stopping, [3] the divisor that damps vertical speed on contact.
     */
    public byte[] surfaceParams;
    public int[] groundColors;
    /**
     * Hole and tee positions in ball coordinates, which are file units shifted left by 8.
     */
    public int holeX;
    public int holeY;
    public int teeX;
    public int teeY;
    /**
     * Ball height at twice heightAt's scale; the code compares ballElevation >> 1 with the ground
     * height.
     */
    public int ballElevation;
    public int boundsMinX;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsMaxY;
    /**
     * Top-left corner of the close-up map window in file units. viewScale is the
     * pixels-per-file-unit factor times 256 for that window.
     */
    public int viewOriginX;
    public int viewOriginY;
    public int viewScale;
    /**
     * Pixels per file unit times 256 for the whole-hole map. loadHole caps it at 1024 (four pixels
     * per unit) and lowers it so the hole fits in 236x80.
     */
    public int fitScale;
    public Image spinImage;

    public Image[] clubImages;
    public byte ballIndex;
    public int lastShotTick;
    /**
     * Spin from -4 to 4 set by keys during flight; on first contact it is rescaled into a speed
     * boost or brake while rolling.
     */
    public int spinAmount;
    public int lastPowerStep;
    /**
     * Shot power where 256 is full strength; values up to 256 are eased quadratically in
     * computeFlight.
     */
    public int powerFactor;
    public int swingFrames;
    /**
     * Sideways curve applied each airborne step; beginShot uses it to perturb the aim and then
     * damps it according to skill.
     */
    public int curveStrength;
    public int aimSteps;
    /**
     * Golfer animation frame used by drawGolfer; renderView resets it to 0.
     */
    public int animFrame;
    /**
     * 128 weather particles stored as triples of lateral position, height and depth.
     */
    public short particles[] = new short[384];

    /**
     * Seven skill levels. The shop check allows buying up to 9, and ball 3 uses 9 for every level
     * instead of this array.
     */
    public byte[] skillLevels = new byte[7];
    public byte[] medalOffsets = new byte[4];
    public byte currentPlayer;
    /**
     * Aim in degrees per ball; 0 points towards decreasing y, matching sinDeg and -cosDeg.
     */
    public short[] aimAngles = new short[4];
    /**
     * Club per ball from 0 to 16. Clubs 1, 3 and 5 are skipped when choosing or cycling, and club
     * 16 has its own behaviour throughout.
     */
    public byte[] clubIndexes = new byte[4];
    /**
     * Shot type per ball; 0 is plain, while 1 and 2 change power, launch angle and hit chance.
     */
    public byte[] shotTypes = new byte[4];
    /**
     * Two bytes per ball: wind strength, then direction in steps of 4 degrees.
     */
    public byte[] winds = new byte[8];
    /**
     * Per-ball weather countdown. A positive value means weather is active and counts down once
     * per hole; a negative value counts up through a dry spell. A new value is drawn when it
     * reaches zero.
     */
    public byte[] weatherTimers = new byte[4];
    /**
     * Lie quality in percent; 100 makes computeHitChance return 100.
     */
    public byte[] lieQualities = new byte[5];
    /**
     * Ball position per slot in ball coordinates. Slot 4 is reset to the tee together with ball 2.
     */
    public int[] ballX = new int[5];
    public int[] ballY = new int[5];
    /**
     * Last position outside surface type 3; it is updated in every physics step that does not end
     * on that type.
     */
    public int[] safeX = new int[5];
    public int[] safeY = new int[5];
    public int[] shotStartX = new int[5];
    public int[] shotStartY = new int[5];
    /**
     * Pending vertical span per screen column in renderView: its colour, and the top row where it
     * starts. Equal-coloured pixels are merged and drawn as one line when the colour changes.
     */
    public int[] columnColors = new int[240];
    public int[] columnTops = new int[240];
    /**
     * Aim angle at the last renderView. The value -100000 marks the view as stale; drawGameView
     * then skips the ball, and in state 9 draws nothing.
     */
    public int aimCache;
    /**
     * Ground height under the camera, used as the zero level for terrain lift and marker heights.
     */
    public int groundLevel;
    public int cameraX;
    public int cameraY;
    public int spinPhase;
    public int lastSurface;
    /**
     * Horizontal velocity in 1/256 ball units per step; each step adds velocity >> 8 to the
     * position.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Vertical speed added to ballElevation each step and reduced by gravity.
     */
    public int verticalSpeed;
    /**
     * Velocity at first ground contact; spin later pushes the ball along this direction.
     */
    public int bounceX;
    public int bounceY;
    /**
     * Surface type under the ball: a shape type, 0 when no shape contains the ball, or -2 outside
     * the hole bounds.
     */
    public int surfaceType;
    public boolean landed;
    public boolean hitObstacle;
    /**
     * Set to true when the key is released, and cleared only by a later press; updateSoftKeys then
     * clears the matching key state.
     */
    public boolean[] keyDown;
    /**
     * Set on press and consumed by updateSoftKeys, so a press and release between two ticks still
     * shows up for one tick.
     */
    public boolean[] keyTyped;
    public Command primaryCommand;
    public Command secondaryCommand;
    /**
     * Text ids of the current soft-key labels, or -1 for a blank placeholder.
     */
    public int primaryCommandId;
    public int secondaryCommandId;
    /**
     * Set by commandAction when a labelled soft key is used.
     */
    public boolean primaryPressed;
    public boolean secondaryPressed;

    /**
     * Both key arrays have 12 entries, matching the indices that setKeyState produces.
     */
    public GolfCourseCanvas(JavaGolfMIDlet midlet) {
        this.midlet = midlet;
        setCommandListener(this);
        keyDown = new boolean[12];
        keyTyped = new boolean[12];
    }

    /**
     * Allocates the shared scratch arrays and images and loads club and spin icons. It calls
     * System.gc between the large allocations to reduce peak memory.
     */
    public final void initBuffers()
    {
        surfaceParams = midlet.readPackedBytes(21964, 60);
        groundColors = midlet.readPackedInts(45120, 8);
        System.gc();
        // 480 x 117 = 56160 bytes, enough for renderView's 240 columns by 234 rows.
        pixelTypes = new byte[480 * 117];
        horizonY = new int[240];
        overviewImages = new Image[2];
        overviewImages[0] = JavaGolfMIDlet.createBlankImage(236, 80);
        overviewImages[1] = JavaGolfMIDlet.createBlankImage(80, 80);
        viewBuffer = JavaGolfMIDlet.createBlankImage(240, 179);
        System.gc();
        edgeScratch = new int[2048];
        crossings = new int[128];
        horizonImages = new Image[2];

        // Pairs of values, each pair passed to loadImage as one club icon; the icon count is half
        // the array length.
        int[] imageSpecs = midlet.readPackedInts(22097, 24);
        clubImages = new Image[imageSpecs.length >> 1];
        for (int i = 0; i < clubImages.length; i++)
            clubImages[i] = midlet.loadImage(imageSpecs[i << 1], imageSpecs[(i << 1) + 1]);

        spinImage = midlet.loadImage(18542, 319);
    }

    /**
     * Decodes the current hole for ballIndex: shapes, markers, terrain and shading, then positions
     * and resets the ball when forFirstTurn is set. It must run before renderOverview, renderView,
     * updateSurface or physics, since they all read courseShapes and the maps.
     */
    public final void loadHole(boolean forFirstTurn)
    {
        byte[] holeData;
        // A nonzero customCourse reads the hole from save data through an offset table; otherwise
        // courseHoles gives four values per hole, and the first two locate the shape data.
        if (midlet.customCourse[ballIndex] != 0)
        {
            short[] customOffsets = midlet.readShortsFromSave(midlet.readShortFromSave(4), midlet.readShortFromSave(6));
            holeData = midlet.readBytesFromSave(customOffsets[midlet.currentHoles[ballIndex] << 1], customOffsets[(midlet.currentHoles[ballIndex] << 1) + 1]);
        }
        else
            holeData = midlet.readPackedBytes(midlet.courseHoles[midlet.currentHoles[ballIndex] << 2], midlet.courseHoles[(midlet.currentHoles[ballIndex] << 2) + 1]);

        int srcOffset = 0;
        int holeEnd = holeData.length;
        // The last byte of the hole data is the shape count, and the marker loop stops one byte
        // before it.
        courseShapes = new short[holeData[holeEnd - 1]][];
        int maxVertexArray = 0;
        markerCount = 0;

        // Four little-endian 16-bit values give the hole bounds in file units.
        boundsMinX = (holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8);
        boundsMinY = (holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8);
        boundsMaxX = (holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8);
        boundsMaxY = (holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8);
        for (int shapeIndex = 0; shapeIndex < courseShapes.length; shapeIndex++)
        {
            // Each shape starts with a vertex count n and gets 7 + 2n slots. The decoding loop
            // fills n - 1 vertices, and the final pair is a copy of the first, which closes the
            // polygon.
            courseShapes[shapeIndex] = new short[7 + ((holeData[srcOffset++] & 0xff) << 1)];
            if (courseShapes[shapeIndex].length > maxVertexArray)
                maxVertexArray = courseShapes[shapeIndex].length;
            courseShapes[shapeIndex][0] = (short)(holeData[srcOffset++] & 0xff);
            // The first vertex is stored absolutely, as two little-endian 16-bit values shifted
            // left by 4.
            for (int i = 5; i < 7; i++)
                courseShapes[shapeIndex][i] = (short)(((holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8)) << 4);
            for (int i = 7; i < courseShapes[shapeIndex].length - 2; i += 2)
            {
                // Every other vertex is one byte holding two 4-bit deltas biased by 8. For example
                // 0x9A gives dx = (9 - 8) * 16 = 16 and dy = (10 - 8) * 16 = 32, while 0x88 would
                // be a zero move and is used as an escape instead.
                int encodedDelta = holeData[srcOffset++] & 0xff;
                // 0x88 marks an absolute coordinate pair instead of a packed delta
                if (encodedDelta == 0x88)
                {
                    courseShapes[shapeIndex][i] = (short)(((holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8)) << 4);
                    courseShapes[shapeIndex][i + 1] = (short)(((holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8)) << 4);
                }
                else
                {
                    courseShapes[shapeIndex][i] = (short)(courseShapes[shapeIndex][i - 2] + ((encodedDelta >> 4) - 8 << 4));
                    courseShapes[shapeIndex][i + 1] = (short)(courseShapes[shapeIndex][i - 1] + ((encodedDelta & 0xf) - 8 << 4));
                }
            }
            // Repeating the first vertex lets the edge loops treat the polygon as closed without
            // wrapping indices.
            courseShapes[shapeIndex][courseShapes[shapeIndex].length - 2] = courseShapes[shapeIndex][5];
            courseShapes[shapeIndex][courseShapes[shapeIndex].length - 1] = courseShapes[shapeIndex][6];
        }

        // A shape of length 7 + 2n has n - 1 distinct vertices and becomes 8 * (n - 1) + 7 slots
        // when subdivided, so 7 + 8n always covers the largest shape.
        projectedPoints = new int[7 + ((maxVertexArray - 7 >> 1) << 3)];
        // Any bytes between the shapes and the final count byte are markers, four bytes (two
        // 16-bit values) each.
        while (srcOffset != holeEnd - 1)
        {
            markers[markerCount << 1] = (short)((holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8));
            markers[(markerCount << 1) + 1] = (short)((holeData[srcOffset++] & 0xff) + ((holeData[srcOffset++] & 0xff) << 8));
            markerCount++;
        }

        // Sentinel values stay in place when the hole has no type 8 or type 7 shape.
        viewOriginX = -1000;
        teeX = -1000;
        viewScale = 256;
        for (int shapeIndex = 0; shapeIndex < courseShapes.length; shapeIndex++)
        {
            int vertexEnd = courseShapes[shapeIndex].length - 2;
            // Only shapes with more than one distinct vertex are smoothed; single-point shapes
            // such as the tee and hole keep their one vertex.
            if (vertexEnd > 7)
            {
                // Subdivide every edge into a cubic curve with four points
                short[] detailed = new short[7 + ((vertexEnd - 5 >> 1) << 3)];
                for (int j = 0; j < 7; j++)
                    detailed[j] = courseShapes[shapeIndex][j];

                for (int point = 7; point <= vertexEnd; point += 2)
                {
                    // The vertices around the current edge, wrapping through the 2V vertex slots.
                    // For point 7 the before-index is the last distinct vertex and the after-index
                    // is 9.
                    int beforeIndex = 7 + (point + vertexEnd - 16) % (vertexEnd - 5);
                    int afterIndex = 7 + (point - 5) % (vertexEnd - 5);

                    short startX = courseShapes[shapeIndex][point - 2];
                    short endX = courseShapes[shapeIndex][point];
                    short beforeX = courseShapes[shapeIndex][beforeIndex];
                    short afterX = courseShapes[shapeIndex][afterIndex];
                    short startY = courseShapes[shapeIndex][point - 1];
                    short endY = courseShapes[shapeIndex][point + 1];
                    short beforeY = courseShapes[shapeIndex][beforeIndex + 1];
                    short afterY = courseShapes[shapeIndex][afterIndex + 1];
                    // Lengths of the two chords (before to end, start to after) and of the edge
                    // itself, used to size the tangents.
                    int radiusCurrent = integerSqrt((endX - beforeX) * (endX - beforeX) + (endY - beforeY) * (endY - beforeY));
                    int radiusPrev = integerSqrt((startX - afterX) * (startX - afterX) + (startY - afterY) * (startY - afterY));
                    int radiusNext = integerSqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY));
                    int controlAx;
                    int controlAy;
                    if (radiusCurrent != 0)
                    {
                        int radiusTrim = integerSqrt((beforeX - startX) * (beforeX - startX) + (beforeY - startY) * (beforeY - startY));
                        // Places the first control point along the chord from the before-vertex to
                        // the end, at half the shorter of the two edges that meet at the start.
                        // This keeps curves from overshooting short edges; the shift by 9 applies
                        // the halving.
                        int pullA = ((radiusTrim < radiusNext ? radiusTrim : radiusNext) << 8) / radiusCurrent;
                        controlAx = startX + ((endX - beforeX) * pullA >> 9);
                        controlAy = startY + ((endY - beforeY) * pullA >> 9);
                    }
                    else
                    {
                        controlAx = startX;
                        controlAy = startY;
                    }

                    int controlBx;
                    int controlBy;
                    if (radiusPrev != 0)
                    {
                        int radiusTrim = integerSqrt((endX - afterX) * (endX - afterX) + (endY - afterY) * (endY - afterY));
                        int pullB = ((radiusTrim < radiusNext ? radiusTrim : radiusNext) << 8) / radiusPrev;
                        controlBx = endX + ((startX - afterX) * pullB >> 9);
                        controlBy = endY + ((startY - afterY) * pullB >> 9);
                    }
                    else
                    {
                        controlBx = endX;
                        controlBy = endY;
                    }

                    // Cubic Bezier in power form, B(t) = P0 + c1 t + c2 t^2 + c3 t^3, separately
                    // for x and y.
                    int curveA1 = 3 * (controlAx - startX);
                    int curveA2 = 3 * (controlBx - controlAx) - curveA1;
                    int curveA3 = endX - startX - curveA1 - curveA2;
                    int curveB1 = 3 * (controlAy - startY);
                    int curveB2 = 3 * (controlBy - controlAy) - curveB1;
                    int curveB3 = endY - startY - curveB1 - curveB2;

                    // Evaluates t = subStep / 4 by Horner's rule, with each >> 2 dividing by four;
                    // subStep 4 yields the end vertex exactly.
                    for (int subStep = 1; subStep < 5; subStep++)
                    {
                        detailed[((point - 7 >> 1) << 3) + (subStep << 1) + 5] = (short)(startX
                                + (subStep * (curveA1 + (subStep * (curveA2 + (subStep * curveA3 >> 2)) >> 2)) >> 2));
                        detailed[((point - 7 >> 1) << 3) + (subStep << 1) + 6] = (short)(startY
                                + (subStep * (curveB1 + (subStep * (curveB2 + (subStep * curveB3 >> 2)) >> 2)) >> 2));
                    }
                }
                courseShapes[shapeIndex] = detailed;
                vertexEnd = courseShapes[shapeIndex].length - 2;
            }

            // Recomputes the bounding box in slots 1 to 4 from the final vertices, starting from
            // the first vertex.
            courseShapes[shapeIndex][1] = courseShapes[shapeIndex][3] = courseShapes[shapeIndex][5];
            courseShapes[shapeIndex][2] = courseShapes[shapeIndex][4] = courseShapes[shapeIndex][6];
            for (int j = 7; j < vertexEnd; j += 2)
            {
                if (courseShapes[shapeIndex][j] < courseShapes[shapeIndex][1])
                    courseShapes[shapeIndex][1] = courseShapes[shapeIndex][j];
                else if (courseShapes[shapeIndex][j] > courseShapes[shapeIndex][3])
                    courseShapes[shapeIndex][3] = courseShapes[shapeIndex][j];
                if (courseShapes[shapeIndex][j + 1] < courseShapes[shapeIndex][2])
                    courseShapes[shapeIndex][2] = courseShapes[shapeIndex][j + 1];
                else if (courseShapes[shapeIndex][j + 1] > courseShapes[shapeIndex][4])
                    courseShapes[shapeIndex][4] = courseShapes[shapeIndex][j + 1];
            }

            // The largest side of the type 8 shape plus a margin of 128 is fitted to 80 pixels.
            // For example, an extent of 512 gives viewScale = 327680 / 640 = 512, and 640 * 512 >>
            // 12 = 80.
            if (courseShapes[shapeIndex][0] == 8)
            {
                if ((courseShapes[shapeIndex][3] - courseShapes[shapeIndex][1] + 128) * 80 > (courseShapes[shapeIndex][4] - courseShapes[shapeIndex][2] + 128) * 80)
                    viewScale = 327680 / (courseShapes[shapeIndex][3] - courseShapes[shapeIndex][1] + 128);
                else
                    viewScale = 327680 / (courseShapes[shapeIndex][4] - courseShapes[shapeIndex][2] + 128);

                // Centres the 80-pixel window on the shape: (max + min) << 3 is the centre times
                // 16, and 2621440 / viewScale is 40 pixels' worth of distance times 16. The >> 8
                // converts the result to file units.
                viewOriginX = (courseShapes[shapeIndex][3] + courseShapes[shapeIndex][1] << 3) - 2621440 / viewScale >> 8;
                viewOriginY = (courseShapes[shapeIndex][4] + courseShapes[shapeIndex][2] << 3) - 2621440 / viewScale + 256 >> 8;
            }
            else if (courseShapes[shapeIndex][0] == 7)
            {
                // Single-vertex shapes have their box equal to the point, so the box corner serves
                // as the position; the << 4 gives ball coordinates.
                teeX = courseShapes[shapeIndex][3] << 4;
                teeY = courseShapes[shapeIndex][4] << 4;
            }
            else if (courseShapes[shapeIndex][0] == 6)
            {
                holeX = courseShapes[shapeIndex][3] << 4;
                holeY = courseShapes[shapeIndex][4] << 4;
            }
        }

        // For example, a hole 472 units wide gives 472 * 1024 > 236 * 256, so fitScale = 60416 /
        // 472 = 128, and 472 * 128 >> 8 = 236 pixels.
        fitScale = 1024;
        if ((boundsMaxX - boundsMinX) * fitScale > 236 * 256)
            fitScale = 236 * 256 / (boundsMaxX - boundsMinX);
        if ((boundsMaxY - boundsMinY) * fitScale > 80 * 256)
            fitScale = 80 * 256 / (boundsMaxY - boundsMinY);

        byte[] terrainData;
        // Terrain comes from save data through two levels of offset tables for custom courses;
        // otherwise from the second pair of courseHoles values.
        if (midlet.customCourse[ballIndex] != 0)
        {
            short customDataBase = midlet.readShortFromSave(0);
            int customTerrainOffset = customDataBase + midlet.readShortFromSave(customDataBase + 0);
            short[] terrainOffsets = midlet.readShortsFromSave(customTerrainOffset + midlet.readShortFromSave(customTerrainOffset + 2), midlet.readShortFromSave(customTerrainOffset + 4));
            terrainData = midlet.readBytesFromSave(customTerrainOffset + terrainOffsets[midlet.currentHoles[ballIndex] << 1], terrainOffsets[(midlet.currentHoles[ballIndex] << 1) + 1]);
        }
        else
            terrainData = midlet.readPackedBytes(midlet.courseHoles[(midlet.currentHoles[ballIndex] << 2) + 2], midlet.courseHoles[(midlet.currentHoles[ballIndex] << 2) + 3]);

        // The first two bytes are the map width and height; the heights follow.
        mapWidth = terrainData[0];
        mapHeight = terrainData[1];
        heightMap = new byte[mapWidth * mapHeight];
        shadeMap = new byte[mapWidth * mapHeight];
        System.arraycopy(terrainData, 2, heightMap, 0, heightMap.length);

        // Each of the eight neighbours is weighted by the cosine of its direction plus the hole's
        // light angle, and the centre by the cosine of the angle alone. Slopes facing the light
        // therefore sum to a larger value.
        int[] lightKernel = new int[9];
        int[] lookDirections = {-135, -90, -45, 180, 0, 0, 135, 90, 45};
        // The per-hole value from getHolePars is used here as a light angle in degrees.
        short lightAngle = midlet.getHolePars()[midlet.currentHoles[ballIndex]];
        for (int i = 0; i < 9; i++)
            lightKernel[i] = cosDeg(lookDirections[i] + lightAngle);
        int b;
        for (int yPosition = 0, yIndex = 0; yPosition < mapHeight; yPosition++)
        {
            for (int xPosition = 0; xPosition < mapWidth; xPosition++, yIndex++)
            {
                // Border cells lack a full neighbourhood, so they get the neutral level 32.
                if (yPosition != 0 && xPosition != 0 && yPosition != mapHeight - 1 && xPosition != mapWidth - 1)
                {
                    b = -heightMap[yIndex];
                    for (int i = 0; i < 9; i++)
                        b += lightKernel[i] * heightMap[yIndex + (i % 3 - 1) + (i / 3 - 1) * mapWidth];
                    // Kernel weights are in 1024ths, so >> 12 brings the sum to a small range
                    // around 32 before clamping to 0..64.
                    shadeMap[yIndex] = (byte)(32 + (b >> 12));
                    if (shadeMap[yIndex] < 0)
                        shadeMap[yIndex] = 0;
                    else if (shadeMap[yIndex] > 64)
                        shadeMap[yIndex] = 64;
                    // Brightens mid-tones on a square curve: 32 becomes 64 - 32 * 32 / 64 = 48,
                    // while 0 and 64 stay unchanged.
                    shadeMap[yIndex] = (byte)(64 - ((64 - shadeMap[yIndex]) * (64 - shadeMap[yIndex]) >> 6));
                }
                else
                    shadeMap[yIndex] = 32;
            }
        }

        // Only the first turn on a hole resets the ball to the tee, rerolls the wind and advances
        // the weather countdown.
        if (forFirstTurn)
        {
            ballX[ballIndex] = teeX;
            ballY[ballIndex] = teeY;
            lieQualities[ballIndex] = 100;
            // Ball 2 also resets slot 4, which drawGameView's stroke lookup uses when
            // currentPlayer is 1.
            if (ballIndex == 2)
            {
                ballX[4] = teeX;
                ballY[4] = teeY;
                lieQualities[4] = 100;
            }

            // Runs after the tee position is set, because it aims and picks a club from the ball's
            // position.
            chooseBestClub();
            // Strength from 1 to 16, and direction from 0 to 89 in 4-degree steps.
            winds[ballIndex << 1] = (byte)(randomMasked(16) + 1);
            winds[(ballIndex << 1) + 1] = (byte)randomBelow(90);
            // Moves the countdown one step towards zero, whatever its sign.
            if (weatherTimers[ballIndex] > 0)
                weatherTimers[ballIndex]--;
            else if (weatherTimers[ballIndex] < 0)
                weatherTimers[ballIndex]++;
            if (weatherTimers[ballIndex] == 0)
            {
                // The chance of new weather is b / 5000, with b = 1536 plus the cosine of the
                // month angle. For month index 2, b = 2560 (about 51%) and the spell lasts 3 to 4
                // holes; for month index 8, b = 512 (about 10%) and the length may be 0.
                b = 1536;
                Calendar calendar = Calendar.getInstance();
                if (calendar != null)
                    b += cosDeg(calendar.get(Calendar.MONTH) * 30 - 60);
                // On no weather, a dry spell of 1 to 8 holes is stored as a negative count.
                weatherTimers[ballIndex] = randomBelow(5000) < b ? (byte)(randomMasked(2) + (b * 3 >> 11)) : (byte)-(randomMasked(8) + 1);
            }
            // Weather adds 0 to 3 to the wind strength, unless the wind is already 12 or more.
            if (weatherTimers[ballIndex] > 0 && winds[ballIndex << 1] < 12)
                winds[ballIndex << 1] += randomMasked(4);
        }

        // Sets surfaceType for the ball's position; aimCache = -100000 then marks the 3D view as
        // stale.
        updateSurface();
        aimCache = -100000;
    }

    /**
     * Drops the shape arrays so the memory can be reclaimed between holes; loadHole must run again
     * before rendering.
     */
    public final void releaseHole()
    {
        if (courseShapes != null)
        {
            for (int i = 0; i < courseShapes.length; i++)
                if (courseShapes[i] != null)
                    courseShapes[i] = null;
            courseShapes = null;
            projectedPoints = null;
        }
    }

    /**
     * Draws the two top-down map images, then calls renderView. Pass 0 fits the whole hole bounds
     * with fitScale; pass 1 draws the 80x80 close-up at viewScale. Both passes first rasterise
     * shape types into pixelTypes, then colour each pixel from its type and the shade map.
     */
    public final void renderOverview()
    {
        for (int pass = 0; pass < 2; pass++)
        {
            // 18880 = 236 * 80, which covers the largest map image.
            for (int i = 0; i < 18880; i++)
                pixelTypes[i] = 0;

            int imgWidth;
            int scale;
            int originX;
            int originY;
            if (pass == 1)
            {
                imgWidth = 80;
                scale = viewScale;
                originX = viewOriginX << 4;
                originY = viewOriginY << 4;
            }
            else
            {
                // Width of the whole-hole image, at most 236 because of how loadHole chose
                // fitScale.
                imgWidth = (boundsMaxX - boundsMinX) * fitScale >> 8;
                scale = fitScale;
                originX = boundsMinX << 4;
                originY = boundsMinY << 4;
            }
            for (int shape = 0; shape < courseShapes.length; shape++)
            {
                // Shape coordinates and origin are both file units shifted left by 4, so >> 12
                // with the scale gives pixels at scale / 256 per file unit.
                int shapeStartX = (courseShapes[shape][1] - originX) * scale >> 12;
                int shapeStartY = (courseShapes[shape][2] - originY) * scale >> 12;
                int shapeEndX = (courseShapes[shape][3] - originX) * scale >> 12;
                int shapeEndY = (courseShapes[shape][4] - originY) * scale >> 12;
                // The hole is marked as a single pixel, which the colouring step turns into a
                // flag.
                if (courseShapes[shape][0] == 6)
                    pixelTypes[shapeStartY * imgWidth + shapeStartX] = 6;
                else if (shapeStartX < imgWidth && shapeStartY < 80 && shapeEndX >= 0 && shapeEndY >= 0)
                {
                    // Clips the fill box to the image; shapes entirely outside it were skipped by
                    // the previous test.
                    if (shapeStartX < 0)
                        shapeStartX = 0;
                    if (shapeStartY < 0)
                        shapeStartY = 0;
                    if (shapeEndX >= imgWidth)
                        shapeEndX = imgWidth - 1;
                    if (shapeEndY >= 80)
                        shapeEndY = 79;
                    int shapeSize = courseShapes[shape].length - 2;
                    for (int k = 3; k < shapeSize; k += 2)
                    {
                        // Copies vertices into edgeScratch relative to the clipped box, as 2x - 1
                        // and 2y + 1, so the values are odd and never zero.
                        edgeScratch[k - 1] = (((courseShapes[shape][k + 2] - originX) * scale >> 12) - shapeStartX << 1) - 1;
                        edgeScratch[k] = (((courseShapes[shape][k + 3] - originY) * scale >> 12) - shapeStartY << 1) + 1;
                    }
                    // Scanline fill using the crossings of each row with the polygon edges
                    for (int row = shapeStartY; row <= shapeEndY; row++)
                    {
                        // Each row moves every vertex y down by 2, which is one pixel in
                        // half-pixel units. An edge crosses the row where consecutive y values
                        // change sign, and edges lying entirely left of the box are ignored.
                        int span = 999;
                        int crossingCount = 0;
                        edgeScratch[3] -= 2;
                        for (int k = 5; k < shapeSize; k += 2)
                        {
                            edgeScratch[k] -= 2;
                            if (edgeScratch[k - 2] * edgeScratch[k] < 0 && (edgeScratch[k - 3] > 0 || edgeScratch[k - 1] > 0))
                            {
                                // Linear interpolation of the crossing x; only crossings right of
                                // the box's left side are kept, and span tracks the nearest one.
                                int crossing = edgeScratch[k - 3]
                                        - (edgeScratch[k - 1] - edgeScratch[k - 3]) * edgeScratch[k - 2] / (edgeScratch[k] - edgeScratch[k - 2]);
                                if (crossing > 0)
                                {
                                    crossings[crossingCount] = crossing;
                                    crossingCount++;
                                    if (crossing < span)
                                        span = crossing;
                                }
                            }
                        }
                        // The crossing count is the number of crossings still to the right of the
                        // current column, so an odd count means the column is inside the polygon
                        // (even-odd rule).
                        if (crossingCount != 0)
                        {
                            int totalCrossings = crossingCount;
                            for (int col = shapeStartX; col <= shapeEndX; col++)
                            {
                                int prevSpan = span;
                                int prevCol = col;
                                // Inside: fills pixels until the nearest crossing, spending 2
                                // half-pixels per pixel.
                                if ((crossingCount & 1) == 1)
                                {
                                    for (; span >= 0 && col <= shapeEndX; col++, span -= 2)
                                        pixelTypes[row * imgWidth + col] = (byte)courseShapes[shape][0];
                                }
                                // Jumps to the column just past the nearest crossing when outside.
                                col += span + 1 >> 1;
                                if (crossingCount != 1)
                                {
                                    // Finds the next crossing to the right of the new column, and
                                    // drops from the count those just passed, which flips the
                                    // inside parity.
                                    span = 999;
                                    for (int j = 0; j < totalCrossings; j++)
                                    {
                                        int offset = crossings[j] - (col + 1 - shapeStartX << 1);
                                        if (offset > 0 && offset < span)
                                            span = offset;
                                        else if (offset <= 0 && offset >= prevSpan + (prevCol - col - 1 << 1))
                                            crossingCount--;
                                    }
                                }
                                else
                                    col = shapeEndX;
                            }
                        }
                    }
                }
            }

            // Colours each pixel row by row, bilinearly sampling shading at the matching map
            // position and drawing runs of equal colour as single lines.
            Graphics imgGraphics = overviewImages[pass].getGraphics();
            int row = 0;
            int pixelIndex = 0;
            // One pixel covers 65536 / scale ball units, since a file unit is 256 ball units and
            // there are scale / 256 pixels per file unit.
            int mapY = originY << 4;
            while (row < 80)
            {
                // Clamping to (mapHeight << 8) - 257 keeps the sample at least one cell from the
                // bottom edge, so cell + mapWidth stays inside the map.
                int sampleY = mapY >> 3;
                if (sampleY > (mapHeight << 8) - 257)
                    sampleY = (mapHeight << 8) - 257;
                int stripeCount = 0;
                // Counts 16 sub-samples across the pixel height that fall in the first half of
                // each 1024-unit band. Stripes therefore blend at their edges instead of stepping.
                for (int k = 0; k < 16; k++)
                    if ((mapY + k * 4096 / scale & 0x3ff) < 512)
                        stripeCount++;

                // Each counted sub-sample adds the same step to all three RGB channels, 0x020202.
                int fairwayColor = 10083669 + stripeCount * 131586;
                int runColor = -1;
                int runLength = 0;
                int col = 0;
                int mapX = originX << 4;
                while (col < imgWidth)
                {
                    // Hole pixel: draws a white pole at least 8 pixels high with a red flag whose
                    // width grows to the middle and then shrinks.
                    if (pixelTypes[pixelIndex] == 6)
                    {
                        int flagHeight = scale * 3 >> 8;
                        if (flagHeight < 8)
                            flagHeight = 8;
                        imgGraphics.setColor(16777215);
                        imgGraphics.drawLine(col, row, col, row - flagHeight);
                        int flagSize = flagHeight >> 2;
                        imgGraphics.setColor(16711680);
                        for (int k = 0; k < flagSize; k++)
                            if (k <= flagSize >> 1)
                                imgGraphics.drawLine(col, row - flagHeight + k, col + (k * 5 >> 1) + 1, row - flagHeight + k);
                            else
                                imgGraphics.drawLine(col, row - flagHeight + k, col + ((flagSize - 1 - k) * 5 >> 1) + 1, row - flagHeight + k);
                    }
                    else
                    {
                        int color = 0;
                        int baseColor = -1;
                        // Types that set baseColor are shaded below; types that set color directly
                        // keep a fixed or random colour.
                        switch (pixelTypes[pixelIndex])
                        {
                        case 0:
                            baseColor = 7842406;
                            // Darkens untyped ground whose upper-left neighbour is type 5, like a
                            // cast shadow.
                            if (row > 0 && col > 0 && pixelTypes[pixelIndex - imgWidth - 1] == 5)
                                baseColor = 5733963;
                            break;

                        case 1:
                            baseColor = fairwayColor;
                            break;

                        case 2:
                            baseColor = 16777198;
                            // Type 2 pixels use the lighter colour only when the upper-left
                            // neighbour is also type 2, so its top-left edge gets a rim colour.
                            if (row != 0 && col != 0 && pixelTypes[pixelIndex - imgWidth - 1] == 2)
                                break;
                            baseColor = 14277067;
                            break;

                        case 3:
                        {
                            int waterColor;
                            // About one pixel in eight gets a random variation for sparkle.
                            if (randomMasked(8) == 6)
                            {
                                int noise = randomMasked(256);
                                waterColor = 41 + (87 * noise >> 8) << 16 | 137 + (55 * noise >> 8) << 8 | 0xff;
                            }
                            else
                                waterColor = 2722303;
                            // Masking with 0xfcfcfc keeps each channel's low bits from carrying
                            // into its neighbour when multiplied by 3 before >> 2, giving a 3/4
                            // darker edge.
                            if (row > 0 && col > 0 && pixelTypes[pixelIndex - imgWidth - 1] != 3)
                                waterColor = (waterColor & 0xfcfcfc) * 3 >> 2;
                            color = waterColor;
                            baseColor = -1;
                            break;
                        }

                        case 4:
                            if (randomMasked(4) == 3)
                            {
                                // One pixel in four gets one of four random grey levels.
                                baseColor = 8947848 + 1118481 * (randomMasked(256) >> 3 & 3);
                                break;
                            }
                            baseColor = 13421772;
                            break;

                        case 5:
                        {
                            int noise = randomMasked(256);
                            color = 29 + (50 * noise >> 8) << 16 | 51 + (39 * noise >> 8) << 8 | 20 + (37 * noise >> 8);
                            break;
                        }

                        case 8:
                            baseColor = 13434675;
                            break;

                        case 9:
                            // Alternating checkerboard of two colours.
                            color = (row + col & 1) == 0 ? 3368448 : 7824964;
                            break;

                        case 10:
                            baseColor = 5605427;
                            break;

                        default:
                            break;
                        }
                        // Bilinear shade from the four surrounding cells, 0 to 64, plus 8 and 0..7
                        // of noise, then >> 4 gives a multiplier of 12 to 16. Masking each channel
                        // to its top nibble and shifting right by 4 keeps the product at most 15 *
                        // 16 = 240, so no channel overflows. For example shade 32 yields 14/16
                        // brightness.
                        if (baseColor != -1)
                        {
                            int sampleX = mapX >> 3;
                            if (sampleX > (mapWidth << 8) - 257)
                                sampleX = (mapWidth << 8) - 257;
                            int cell = (sampleY >> 8) * mapWidth + (sampleX >> 8);
                            int shadeTop = shadeMap[cell] + ((shadeMap[cell + 1] - shadeMap[cell]) * (sampleX & 0xff) >> 8);
                            color = ((baseColor & 0xf0f0f0) >> 4) * (12 + (shadeTop + ((shadeMap[cell + mapWidth]
                                    + ((shadeMap[cell + mapWidth + 1] - shadeMap[cell + mapWidth]) * (sampleX & 0xff) >> 8) - shadeTop) * (sampleY & 0xff) >> 8)
                                    + 8 + randomMasked(8) >> 4));
                        }
                        // Draws the previous run only when the colour changes.
                        if (color != runColor)
                        {
                            if (runLength != 0)
                            {
                                imgGraphics.setColor(runColor);
                                imgGraphics.drawLine(col - runLength, row, col - 1, row);
                            }
                            runColor = color;
                            runLength = 1;
                        }
                        else
                            runLength++;
                    }
                    col++;
                    pixelIndex++;
                    mapX += 65536 / scale;
                }

                // Flushes the last run of the row.
                imgGraphics.setColor(runColor);
                imgGraphics.drawLine(col - runLength, row, col - 1, row);
                // Reports progress every four rows, moving from 10 to 100 over the 80 rows.
                if ((row & 3) == 0)
                    midlet.showProgress(10 + row * 90 / 79);
                row++;
                mapY += 65536 / scale;
            }
        }
        renderView();
    }

    /**
     * Ray-casts the perspective view from the ball along the current aim into viewBuffer. First
     * every shape is projected and filled into pixelTypes in screen space; then each of 117 depth
     * rows is marched across 240 columns, reading pixelTypes for the surface and heightMap for the
     * lift. Flags and trees are drawn on top as the rows advance from far to near.
     */
    public final void renderView()
    {
        // Reloads the panorama images when customCourse for this ball differs from the cached one,
        // or on first use.
        if (cachedVariant != midlet.customCourse[ballIndex] || horizonImages[0] == null)
        {
            horizonImages[0] = null;
            horizonImages[1] = null;
            if (midlet.customCourse[ballIndex] == 0)
            {
                horizonImages[0] = midlet.loadImage(43209, 782);
                horizonImages[1] = midlet.loadPalettedImage(43209, 782, midlet.readPackedInts(45032, 88));
            }
            else
            {
                short customDataBase = midlet.readShortFromSave(0);
                byte[] horizonData = midlet.readBytesFromSave(customDataBase + midlet.readShortFromSave(customDataBase + 2), midlet.readShortFromSave(customDataBase + 4));
                horizonImages[0] = Image.createImage(horizonData, 0, horizonData.length);
                horizonImages[1] = midlet.loadPalettedBytes(horizonData, midlet.readIntsFromSave(customDataBase + midlet.readShortFromSave(customDataBase + 6), midlet.readShortFromSave(customDataBase + 8)));
            }
            cachedVariant = midlet.customCourse[ballIndex];
        }

        System.gc();
        animFrame = 0;
        short lightAngle = midlet.getHolePars()[midlet.currentHoles[ballIndex]];
        Graphics imgGraphics = viewBuffer.getGraphics();
        int aimSin = sinDeg(aimAngles[ballIndex]);
        int aimCos = -cosDeg(aimAngles[ballIndex]);

        if (midlet.customCourse[ballIndex] != 0)
            imgGraphics.setColor(midlet.readIntFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + 28) + (weatherTimers[ballIndex] > 0 ? 4 : 0)));
        else
            imgGraphics.setColor(groundColors[weatherTimers[ballIndex] > 0 ? 1 : 0]);
        // Sky band above the terrain, coloured by whether weather is active.
        imgGraphics.fillRect(0, 0, 240, 74);
        // Clears all 240 x 234 screen-space type entries.
        for (int i = 0; i < 56160; i++)
            pixelTypes[i] = 0;

        // (deg << 5) / 45 maps 360 degrees onto 256 units, so panorama & 0xff is the turn
        // fraction. Three tiles cover the wrap at either edge of the screen.
        int panorama = (headingOf(aimSin, aimCos) + 675 + lightAngle << 5) / 45;
        for (int tile = -1; tile < 2; tile++)
            imgGraphics.drawImage(horizonImages[weatherTimers[ballIndex] <= 0 ? 0 : 1], 140 - (((panorama & 0xff) - (tile << 8)) * horizonImages[0].getWidth() >> 8),
                    72 - horizonImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);

        // The camera sits at the ball. groundLevel is the height all lifts are measured from.
        ballElevation = heightAt(ballX[ballIndex], ballY[ballIndex]) << 1;
        groundLevel = ballElevation >> 1;
        cameraX = ballX[ballIndex];
        cameraY = ballY[ballIndex];

        // Seeding from the position makes the same position and aim reproduce the same noise and
        // tree placement.
        random.setSeed(cameraX * 7 + cameraY * 12299);

        int holePixel = -1;
        for (int shapeIndex = 0; shapeIndex < courseShapes.length; shapeIndex++)
        {
            // Slot 0 of projectedPoints carries the shape type into the fill code.
            projectedPoints[0] = courseShapes[shapeIndex][0];
            int length = courseShapes[shapeIndex].length;
            for (int j = 5; j < length; j += 2)
            {
                // Rotates each vertex into view space: side is across the view and depth is along
                // the aim, with 5120 units added so the camera sits behind the ball.
                int relX = (courseShapes[shapeIndex][j] << 4) - cameraX;
                int relY = (courseShapes[shapeIndex][j + 1] << 4) - cameraY;
                // Points at or behind the camera are pushed to depth 64 instead of dividing by
                // zero or a negative value.
                int side = -relX * aimCos + relY * aimSin >> 8;
                int depth = (relX * aimSin + relY * aimCos >> 8) + 5120;
                if (depth <= 0)
                    depth = 64;
                // Screen x with its centre at column 140; the side >> 16 term adds a small
                // correction that grows with side.
                projectedPoints[j] = 140 + (side >> 16) + side * 260 / depth;
                // Row in 1/128 pixel: 136314880 = 532480 * 256, and 532480 / depth is the ray-cast
                // row, so >> 7 gives the pixelTypes row, which is twice that.
                projectedPoints[j + 1] = 136314880 / depth;
            }

            int minX = projectedPoints[5];
            int maxX = minX;
            int minRow = projectedPoints[6] >> 7;
            int maxRow = minRow;
            length -= 2;
            for (int j = 7; j < length; j += 2)
            {
                if (projectedPoints[j] < minX)
                    minX = projectedPoints[j];
                else if (projectedPoints[j] > maxX)
                    maxX = projectedPoints[j];
                if (projectedPoints[j + 1] >> 7 < minRow)
                    minRow = projectedPoints[j + 1] >> 7;
                else if (projectedPoints[j + 1] >> 7 > maxRow)
                    maxRow = projectedPoints[j + 1] >> 7;
            }

            if (projectedPoints[0] == 6)
            {
                // The hole is recorded at an even row, because the ray-cast reads only rows y <<
                // 1. It is written after all fills so no later shape covers it.
                if (minX >= 0 && minX < 240 && minRow < 234)
                    holePixel = (minRow & ~1) * 240 + minX;
            }
            else if (minX < 240 && minRow < 234 && maxX >= 0 && projectedPoints[0] != 7)
            {
                // Clips the fill box to the 240 x 234 raster; the tee shape (type 7) is never
                // filled.
                if (minX < 0)
                    minX = 0;
                if (maxX >= 240)
                    maxX = 239;
                if (maxRow >= 234)
                    maxRow = 233;
                // Same odd-offset edge encoding as in renderOverview, but y is kept in 1/128
                // pixel, so each row subtracts 256.
                for (int j = 3; j < length; j += 2)
                {
                    edgeScratch[j - 1] = (projectedPoints[j + 2] - minX << 1) - 1;
                    edgeScratch[j] = (projectedPoints[j + 3] - (minRow << 7) << 1) + 1;
                }

                for (int row = minRow; row <= maxRow; row++)
                {
                    int span = 999;
                    int crossingCount = 0;
                    edgeScratch[3] -= 256;
                    for (int j = 5; j < length; j += 2)
                    {
                        edgeScratch[j] -= 256;
                        if ((edgeScratch[j - 2] < 0 && edgeScratch[j] > 0 || edgeScratch[j - 2] > 0 && edgeScratch[j] < 0)
                                && (edgeScratch[j - 3] > 0 || edgeScratch[j - 1] > 0))
                        {
                            int deltaX = edgeScratch[j - 1] - edgeScratch[j - 3];
                            int startY = edgeScratch[j - 2];
                            int deltaY = edgeScratch[j] - edgeScratch[j - 2];
                            // Scale the terms down to keep the product from overflowing
                            for (; (deltaX > 1024 || deltaX < -1024) && deltaY > 1; deltaX >>= 1, deltaY >>= 1) {}
                            for (; (startY > 1024 || startY < -1024) && deltaY > 1; startY >>= 1, deltaY >>= 1) {}
                            // Divides by deltaY only after both products were scaled down
                            // together, which keeps deltaX * startY within int range while roughly
                            // preserving the quotient.
                            int crossing = edgeScratch[j - 3] - deltaX * startY / deltaY;
                            if (crossing > 0)
                            {
                                crossings[crossingCount] = crossing;
                                crossingCount++;
                                if (crossing < span)
                                    span = crossing;
                            }
                        }
                    }

                    // Rows with no crossing to the right of the box are skipped.
                    if (crossingCount == 0)
                        continue;
                    int totalCrossings = crossingCount;
                    int col = minX;
                    int pixelIndex = row * 240 + col;
                    while (col <= maxX)
                    {
                        int prevSpan = span;
                        int prevCol = col;
                        // Odd count means the run up to the nearest crossing lies inside the
                        // shape; the run is cut at the screen's right edge.
                        if ((crossingCount & 1) == 1)
                        {
                            int run = 240 - col < span + 1 >> 1 ? 240 - col : span + 1 >> 1;
                            if (run > 0)
                            {
                                // Rough-edged surfaces widen each run at random, by up to 2 pixels
                                // per side for the listed types and 1 for type 2, so borders look
                                // ragged in the view.
                                int jitter = 0;
                                switch (projectedPoints[0])
                                {
                                case 5:
                                case 1:
                                case 9:
                                case 4:
                                case 10:
                                    jitter = 3;
                                    break;

                                case 2:
                                    jitter = 2;
                                    break;
                                }
                                if (jitter != 0)
                                {
                                    // Left widening is capped by the column itself, so pixelIndex
                                    // never moves before the row start.
                                    int extend = randomBelow(jitter);
                                    if (extend > col)
                                        extend = col;
                                    col -= extend;
                                    pixelIndex -= extend;
                                    int widened = run + extend;
                                    // Right widening is capped so the run ends at or before column
                                    // 240.
                                    int extendRight = randomBelow(jitter);
                                    if (extendRight > 240 - col - widened)
                                        extendRight = 240 - col - widened;
                                    run = widened + extendRight;
                                }
                                col += run;
                                for (; run > 0; run--)
                                {
                                    pixelTypes[pixelIndex] = (byte)projectedPoints[0];
                                    pixelIndex++;
                                }
                            }
                        }
                        else
                        {
                            // Outside: skips straight to the nearest crossing.
                            col += span + 1 >> 1;
                            pixelIndex += span + 1 >> 1;
                        }
                        if (crossingCount != 1)
                        {
                            // Recomputes the next crossing as in renderOverview; 4096 is a larger
                            // "none" value because crossings here use sub-pixel units.
                            span = 4096;
                            for (int j = 0; j < totalCrossings; j++)
                            {
                                int offset = crossings[j] - (col + 1 - minX << 1);
                                if (offset > 0 && offset < span)
                                    span = offset;
                                else if (offset <= 0 && offset >= prevSpan + (prevCol - col - 1 << 1))
                                    crossingCount--;
                            }
                        }
                        else
                            col = maxX;
                        col++;
                        pixelIndex++;
                    }
                }
            }
        }
        // Written after all shapes are filled, so the hole pixel is never painted over.
        if (holePixel != -1)
            pixelTypes[holePixel] = 6;
        int[] rayX = new int[2];
        int[] rayY = new int[2];
        int[] stepX = new int[2];
        int[] stepY = new int[2];
        // Random bits are taken 4 at a time from one nextInt, drawing a fresh int every 8 uses.
        int randomBits = 0;
        int randomCounter = 7;
        // Per-type noise mask: larger values add more random darkening to that surface type.
        int[] noiseMasks = {
            7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3
        };
        // Tree shapes hold 5 bytes per part: kind, x, y, width, height in a 256-wide model space.
        // Palettes give trunk dark, trunk light, leaf dark and leaf light.
        byte[][] treeShapes = {
            midlet.readPackedBytes(43991, 170), midlet.readPackedBytes(44161, 170), midlet.readPackedBytes(44331, 85)
        };
        int[][] treePalettes = {
            midlet.readPackedInts(44416, 16), midlet.readPackedInts(44432, 16), midlet.readPackedInts(44448, 16)
        };
        int[] colorSteps;
        int[] colorBases;
        // colorBases and colorSteps are indexed by pixel type, and entries 11 and 12 serve as
        // alternating stripes for type 1. Custom courses also take tree data and palettes from
        // save data.
        if (midlet.customCourse[ballIndex] != 0)
        {
            if (weatherTimers[ballIndex] > 0)
            {
                colorSteps = midlet.readIntsFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + 16), midlet.readShortFromSave(midlet.readShortFromSave(20) + 16 + 2));
                colorBases = midlet.readIntsFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + 24), midlet.readShortFromSave(midlet.readShortFromSave(20) + 24 + 2));
            }
            else
            {
                colorSteps = midlet.readIntsFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + 12), midlet.readShortFromSave(midlet.readShortFromSave(20) + 12 + 2));
                colorBases = midlet.readIntsFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + 20), midlet.readShortFromSave(midlet.readShortFromSave(20) + 20 + 2));
            }
            for (int j = 0; j < 3; j++)
                treePalettes[j] = midlet.readIntsFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + (j << 2)), midlet.readShortFromSave(midlet.readShortFromSave(20) + (j << 2) + 2));

            for (int j = 0; j < 3; j++)
                treeShapes[j] = midlet.readBytesFromSave(midlet.readShortFromSave(midlet.readShortFromSave(8) + (j << 2)), midlet.readShortFromSave(midlet.readShortFromSave(8) + (j << 2) + 2));
        }
        else if (weatherTimers[ballIndex] > 0)
        {
            colorSteps = midlet.readPackedInts(44876, 52);
            colorBases = midlet.readPackedInts(44980, 52);
        }
        else
        {
            colorSteps = midlet.readPackedInts(44824, 52);
            colorBases = midlet.readPackedInts(44928, 52);
        }
        // columnTops = 999 means no pending span, so a flush draws nothing.
        for (int j = 0; j < 240; j++)
        {
            horizonY[j] = 0;
            columnTops[j] = 999;
        }

        // Shifts drawing down 70 pixels so terrain row 0 sits just below the sky band.
        imgGraphics.translate(0, 70);
        // Ray-cast the terrain row by row, from the camera towards the horizon
        for (int y = 0; y < 117; y++)
        {
            int depthScale = 0;
            int objectScale = 0;
            // Edge 0 is this row's ray and edge 1 the next row's, which lets the texture be
            // interpolated across the screen rows between them.
            for (int edge = 0; edge < 2; edge++)
            {
                // Distance falls as y grows, so rows run from the horizon (far) towards the
                // camera; y = 0 uses twice row 1's distance.
                int distance = y + edge == 0 ? 1064960 : 532480 / (y + edge);
                // Half-width of the view at this distance, 140 columns to the left. The ray starts
                // at the left screen edge and moves lateral / -140 per column.
                int lateral = -140 * (65536 / (1 + 17039360 / distance));
                rayX[edge] = ((distance - 5120) * aimSin - lateral * aimCos >> 8) + (cameraX << 4);
                rayY[edge] = ((distance - 5120) * aimCos + lateral * aimSin >> 8) + (cameraY << 4);
                int step = lateral / -140;
                stepX[edge] = -step * aimCos >> 8;
                stepY[edge] = step * aimSin >> 8;
                if (edge == 0)
                {
                    // depthScale converts height differences into screen rows at this distance;
                    // objectScale sizes flags and trees.
                    depthScale = 2129920 / distance;
                    objectScale = 164 * depthScale >> 8;
                }
            }
            // fade goes from 0 to 256 down the rows. brightness = 256 - (256 - fade)^2 / 256 rises
            // quickly and then flattens, and tone later picks 0 to 16 steps of colorSteps.
            int fade = y * 257 / 117;
            int brightness = 256 - ((256 - fade) * (256 - fade) >> 8);
            int x = 0;
            while (x < 240)
            {
                // Ray coordinates are ball units times 16, so >> 7 gives the same 1/256-cell
                // sampling as heightAt; clamping keeps the neighbour cells in range.
                int sampleX = rayX[0] >> 7;
                if (sampleX < 0)
                    sampleX = 0;
                else if (sampleX > (mapWidth << 8) - 257)
                    sampleX = (mapWidth << 8) - 257;
                int sampleY = rayY[0] >> 7;
                if (sampleY < 0)
                    sampleY = 0;
                else if (sampleY > (mapHeight << 8) - 257)
                    sampleY = (mapHeight << 8) - 257;
                int cell = (sampleY >> 8) * mapWidth + (sampleX >> 8);
                // Bilinear height in 1/256 units, minus the camera's ground height, scaled into
                // screen rows. Ground above the camera raises this row's bottom edge on screen.
                int heightTop = (heightMap[cell] << 4) + ((heightMap[cell + 1] - heightMap[cell]) * (sampleX & 0xff) >> 4);
                int lift = ((((heightMap[cell + mapWidth] << 4) + ((heightMap[cell + mapWidth + 1] - heightMap[cell + mapWidth]) * (sampleX & 0xff) >> 4) - heightTop)
                        * (sampleY & 0xff) >> 4) + (heightTop << 4) - (groundLevel << 8)) * depthScale >> 15;
                // Limits y - lift to 108, the bottom of the drawn terrain.
                if (lift < y - 108)
                    lift = y - 108;
                // Draws only when this row reaches below what has already been drawn in the
                // column, filling from the previous row's bottom down to this row's bottom.
                if (y == 0 || y - lift > horizonY[x])
                {
                    int shadeTop = shadeMap[cell] + ((shadeMap[cell + 1] - shadeMap[cell]) * (sampleX & 0xff) >> 8);
                    int shade = shadeTop + ((shadeMap[cell + mapWidth] + ((shadeMap[cell + mapWidth + 1] - shadeMap[cell + mapWidth]) * (sampleX & 0xff) >> 8) - shadeTop)
                            * (sampleY & 0xff) >> 8) + 7;
                    if ((randomCounter = randomCounter + 1 & 7) == 0)
                        randomBits = random.nextInt();
                    else
                        randomBits >>= 4;
                    // Adds up to 15 of noise before >> 4, so nearby pixels vary by one tone step.
                    int tone = brightness + (randomBits & 0xf) >> 4;
                    int texV = 0;
                    // texV walks 0 to 255 over the pixels drawn, so texV >> 7 picks the first or
                    // second pixelTypes row of this ray row. y = 0 is excluded because the divisor
                    // can be zero there.
                    int texStep = y == 0 ? 0 : 255 / (y - lift - horizonY[x]);
                    int screenY = horizonY[x] + 1;
                    while (screenY <= y - lift)
                    {
                        // Reads the surface type at this screen column from the projected raster.
                        byte pixelType = pixelTypes[((y << 1) + (texV >> 7)) * 240 + x];
                        byte colorType = pixelType;
                        int light = shade;
                        // Type 1 alternates between colours 11 and 12 by bit 12 of the
                        // interpolated y coordinate, which forms stripes.
                        if (colorType == 1)
                            colorType = (byte)(11 + (rayY[0] + ((rayY[1] - rayY[0]) * texV >> 8) >> 12 & 1));
                        int color = colorBases[colorType] + colorSteps[colorType] * tone;
                        // Type 3 moves the colour towards white by 0 to 3 sixteenths of the gap,
                        // and ignores terrain shading.
                        if (colorType == 3)
                        {
                            color += ((16777215 - color & ~0xf0f0f) >> 4) * ((randomBits & 0xf) >> 2);
                            light = 64;
                        }
                        else if (colorType == 8)
                        {
                            // Type 8 draws darker grid lines where bits 9 to 11 of either
                            // coordinate equal 0x800, and uses a flatter light of 48 + shade / 4.
                            if ((rayY[0] + ((rayY[1] - rayY[0]) * texV >> 8) & 0xe00) == 2048
                                    || (rayX[0] + ((rayX[1] - rayX[0]) * texV >> 8) & 0xe00) == 2048)
                                color -= 1118481;
                            light = 48 + (shade >> 2);
                        }
                        if ((randomCounter = randomCounter + 1 & 7) == 0)
                            randomBits = random.nextInt();
                        else
                            randomBits >>= 4;
                        // Same nibble-mask trick as the overview: light 7..71, less the noise
                        // mask, gives a multiplier of roughly 8 to 16 without channel overflow.
                        int pixelColor = ((color & 0xf0f0f0) >> 4) * (8 + (light - noiseMasks[pixelType] - (randomBits & noiseMasks[pixelType]) >> 3));
                        // Extends the pending span while the colour matches and the span is at
                        // most 13 rows tall; otherwise draws the pending span and starts a new
                        // one.
                        if (pixelColor == columnColors[x] && screenY - columnTops[x] <= 13)
                        {
                            if (screenY < columnTops[x])
                                columnTops[x] = screenY;
                        }
                        else
                        {
                            if (columnTops[x] < screenY)
                            {
                                imgGraphics.setColor(columnColors[x]);
                                imgGraphics.drawLine(x, columnTops[x], x, screenY - 1);
                            }
                            columnColors[x] = pixelColor;
                            columnTops[x] = screenY;
                        }
                        screenY++;
                        texV += texStep;
                    }
                }
                // Objects are triggered by the type under the first sub-row at this column.
                byte objectType = pixelTypes[(y << 1) * 240 + x];
                // Flag: flushes the pending span down to the ground first so the pole draws over
                // the terrain, then resets the span.
                if (objectType == 6)
                {
                    imgGraphics.setColor(columnColors[x]);
                    imgGraphics.drawLine(x, columnTops[x], x, y - lift);
                    columnTops[x] = 999;
                    // Pole height scales with nearness, with a minimum of 8 pixels; width is
                    // height / 20, with a minimum of 1.
                    int poleHeight = 50 * objectScale >> 8;
                    if (poleHeight < 8)
                        poleHeight = 8;
                    int poleWidth = poleHeight / 20;
                    if (poleWidth == 0)
                        poleWidth = 1;
                    // When the ground is below the previous row's bottom, the pole base is set
                    // halfway between the two.
                    int poleBase = y - lift;
                    if (poleBase > horizonY[x])
                        poleBase = poleBase + horizonY[x] >> 1;
                    // Pole columns grade in brightness across the width using multiples of
                    // 0x101010.
                    for (int k = 0; k < poleWidth; k++)
                    {
                        imgGraphics.setColor(1052688 * (((poleWidth - 1 - k << 1) + 1 << 1) / poleWidth + 12));
                        imgGraphics.drawLine(x - (poleWidth >> 1) + k, poleBase, x - (poleWidth >> 1) + k, poleBase - poleHeight);
                    }

                    if (poleWidth > 1)
                    {
                        imgGraphics.setColor(6710886);
                        imgGraphics.drawLine(x - (poleWidth >> 1) - 1, poleBase, x - (poleWidth >> 1) + poleWidth, poleBase);
                    }
                    // Flag triangle, widening to the middle then narrowing, as in the overview.
                    int flagSize = (poleHeight + 2) / 5;
                    imgGraphics.setColor(16711680);
                    for (int k = 0; k < flagSize; k++)
                        if (k <= flagSize >> 1)
                            imgGraphics.drawLine(x, poleBase - poleHeight + k, x + (k * 5 >> 1) + 1, poleBase - poleHeight + k);
                        else
                            imgGraphics.drawLine(x, poleBase - poleHeight + k, x + ((flagSize - 1 - k) * 5 >> 1) + 1, poleBase - poleHeight + k);
                }
                else if ((objectType == 5 || objectType == 9) && y < 103 && randomBelow((objectScale * objectScale * 16384 >> 18) + 12) < 6)
                {
                    // Trees appear only on types 5 and 9, above row 103, with chance 6 /
                    // (objectScale^2 / 16 + 12). For example objectScale 16 gives 6/28, about 21%,
                    // while distant rows approach 6/12, which trades count against size.
                    switch (objectType)
                    {
                    case 5:
                    case 9:
                    {
                        // Tree size follows nearness, with a random 224..287/256 variation of
                        // about ±12%.
                        int treeScale = (128 * objectScale >> 3) * (224 + randomMasked(64)) >> 8;
                        // Type 5 picks shape 0 or 1 at random; type 9 always uses shape 2.
                        int treeKind;
                        if (objectType == 5)
                            treeKind = randomBelow(255) >> 7;
                        else
                            treeKind = 2;
                        // Masking each channel to its top nibble prepares the colours for the
                        // shift right by 4 and multiply used below.
                        int trunkDark = treePalettes[treeKind][0] & 0xf0f0f0;
                        int trunkLight = treePalettes[treeKind][1] & 0xf0f0f0;
                        int leafDark = treePalettes[treeKind][2] & 0xf0f0f0;
                        int leafLight = treePalettes[treeKind][3] & 0xf0f0f0;
                        for (int part = 0; part < treeShapes[treeKind].length; part += 5)
                        {
                            byte partType = treeShapes[treeKind][part];
                            int partX = treeShapes[treeKind][part + 1] & 0xff;
                            int partY = treeShapes[treeKind][part + 2] & 0xff;
                            int partW = treeShapes[treeKind][part + 3] & 0xff;
                            int partH = treeShapes[treeKind][part + 4] & 0xff;
                            // Part kinds 3 and up are leaf clusters drawn as filled circles; lower
                            // kinds are trunk rectangles tinted by kind.
                            if (partType >= 3)
                            {
                                int size = partW + partH >> 1;
                                int inverseSize = 65536 / size;
                                // The number of blobs grows with the part's screen area; below 8,
                                // a single blob is drawn.
                                int blobCount = treeScale * size * size >> 19;
                                if (blobCount < 8)
                                    blobCount = 1;
                                int blobSize = (size * treeScale >> 13) / integerSqrt(blobCount) + 1 + objectScale / 80;
                                int radius = size * (blobCount - 1) / (blobCount << 1);
                                int total = (blobCount - 1 << 1) + 1;
                                int centerX = partX + (size >> 1);
                                int centerY = partY + (size >> 1);
                                // Draws 2 * (count - 1) + 1 blobs, placed from the outer radius
                                // inwards at random angles, so the last ones sit at the centre.
                                for (int blob = 0; blob < total; blob++)
                                {
                                    int noise = randomMasked(256);
                                    int dist = radius * (total - 1 - blob) / total;
                                    int mix = noise << 1;
                                    if (mix > 256)
                                        mix = 512 - mix;
                                    // Blobs further out get stronger random tint, and the fold
                                    // makes the noise triangular around 128.
                                    int tint = (mix - 128) * (dist + 1) / (radius + 1) + 128;
                                    int angle = (noise * 360 >> 8) + 135;
                                    int offX = dist * cosDeg(angle) >> 10;
                                    int offY = dist * sinDeg(angle) >> 10;
                                    // The tint and the blob's x position blend between the dark
                                    // and light leaf colours; the multiplier 9 + objectScale / 32
                                    // brightens nearer trees.
                                    imgGraphics.setColor(((leafDark + ((leafLight >> 4) - (leafDark >> 4)) * (tint + offX + centerX >> 5)
                                            & 0xf0f0f0) >> 4) * (9 + (objectScale >> 5)));
                                    // Model x 128 maps to the tree's screen column and model y 240
                                    // to its ground row; treeScale >> 13 converts model units to
                                    // pixels.
                                    imgGraphics.fillArc(x + ((centerX + offX - 128) * treeScale >> 13) - (blobSize >> 1),
                                            y - lift - ((240 - (centerY + offY)) * treeScale >> 13) - (blobSize >> 1), blobSize, blobSize,
                                            0, 360);
                                }
                            }
                            else
                            {
                                imgGraphics.setColor(((trunkDark + ((trunkLight >> 4) - (trunkDark >> 4)) * (partType * 112 + randomMasked(32) >> 4)
                                        & 0xf0f0f0) >> 4) * (9 + (objectScale >> 5)));
                                imgGraphics.fillRect(x + ((partX - 128) * treeScale >> 13),
                                        y - lift - ((240 - partY) * treeScale >> 13), partW * treeScale >> 13, partH * treeScale >> 13);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
                // Records this row's bottom for the next row's fill test, even when nothing was
                // drawn.
                horizonY[x] = y - lift;
                x++;
                // Advances both rays one screen column.
                rayX[0] += stepX[0];
                rayY[0] += stepY[0];
                rayX[1] += stepX[1];
                rayY[1] += stepY[1];
            }

            // Reports progress every four rows.
            if ((y & 3) == 0)
                midlet.showProgress(10 + y * 90 / 116);
        }

        // Flushes each column's pending span down to its last bottom, then fills black below it
        // down to row 108.
        for (int j = 0; j < 240; j++)
        {
            imgGraphics.setColor(columnColors[j]);
            imgGraphics.drawLine(j, columnTops[j], j, horizonY[j]);
            if (horizonY[j] < 108)
            {
                imgGraphics.setColor(0);
                imgGraphics.drawLine(j, horizonY[j] + 1, j, 108);
            }
        }

        imgGraphics.translate(0, -70);
        // Marks the view as rendered for the current aim; updateAim re-renders once the aim moves
        // more than 17 degrees from this value.
        aimCache = aimAngles[ballIndex];
        // Height -64 marks each particle for respawn at a random height rather than at the top.
        for (int i = 0; i < 128; i++)
            particles[i * 3 + 1] = -64;
    }

    /**
     * Bilinear terrain height at a ball position, in height-map units. Clamping the sample to one
     * cell short of the far edges keeps the four cells read inside the map. For example, heights
     * 10 and 20 with the x fraction at 128 give a top value of 160 + 80 = 240, that is 15 units
     * times 16, before the vertical blend.
     */
    public final int heightAt(int worldX, int worldY)
    {
        int sampleX = worldX >> 3;
        if (sampleX < 0)
            sampleX = 0;
        else if (sampleX > (mapWidth << 8) - 257)
            sampleX = (mapWidth << 8) - 257;
        int sampleY = worldY >> 3;
        if (sampleY < 0)
            sampleY = 0;
        else if (sampleY > (mapHeight << 8) - 257)
            sampleY = (mapHeight << 8) - 257;
        int cell = (sampleY >> 8) * mapWidth + (sampleX >> 8);
        // Top edge interpolated in 1/16 units; the blend with the bottom edge and the shift by 4
        // give 1/256 units, which >> 8 turns back into height units.
        int top = (heightMap[cell] << 4) + ((heightMap[cell + 1] - heightMap[cell]) * (sampleX & 0xff) >> 4);
        return (((heightMap[cell + mapWidth] << 4) + ((heightMap[cell + mapWidth + 1] - heightMap[cell + mapWidth]) * (sampleX & 0xff) >> 4) - top) * (sampleY & 0xff) >> 4)
                + (top << 4) >> 8;
    }

    /**
     * Aims at the hole or at a marker, then picks the club whose expected reach best matches the
     * hole distance. It uses estimateDistance and computeHitChance, which both read the club set
     * for the current ball, so the loop sets clubIndexes before each call.
     */
    public final void chooseBestClub()
    {
        int targetX = holeX;
        int targetY = holeY;
        int bestMarkerDistance = 0;
        int holeDistance = JavaGolfMIDlet.distance(holeX - ballX[ballIndex], holeY - ballY[ballIndex]);
        // A marker is used only if it is more than 12800 units (50 file units) nearer the hole
        // than the ball; among those, the one farthest from the hole wins.
        for (int marker = 0; marker < markerCount; marker++)
        {
            int markerDistance = JavaGolfMIDlet.distance((markers[marker << 1] << 8) - holeX, (markers[(marker << 1) + 1] << 8) - holeY);
            if (markerDistance < holeDistance - 12800 && markerDistance > bestMarkerDistance)
            {
                targetX = markers[marker << 1] << 8;
                targetY = markers[(marker << 1) + 1] << 8;
                bestMarkerDistance = markerDistance;
            }
        }

        // The distance in file units is taken to the hole even when aiming at a marker.
        int targetDistance = holeDistance >> 8;
        aimAngles[ballIndex] = (short)headingOf(targetX - ballX[ballIndex], targetY - ballY[ballIndex]);
        updateSurface();
        shotTypes[ballIndex] = 0;
        ballElevation = heightAt(ballX[ballIndex], ballY[ballIndex]) << 1;
        byte bestClub = 0;
        // Surface type 8 always gets club 16 without scoring.
        if (surfaceType != 8)
        {
            int bestScore = -1000000;
            for (int club = 0; club < 17; club++)
            {
                if (club == 1 || club == 3 || club == 5)
                    continue;
                clubIndexes[ballIndex] = (byte)club;
                int hitChance = computeHitChance();
                // Expected reach is the straight-line estimate scaled by the hit chance.
                int reach = estimateDistance() * hitChance / 100;
                int distanceScore;
                // Overshooting costs half a point per unit and undershooting a full point. For
                // example, target 200, reach 210 and chance 90 give -5 - 5 = -10.
                if (reach > targetDistance)
                    distanceScore = targetDistance - reach >> 1;
                else
                    distanceScore = reach - targetDistance;
                int score = distanceScore - (100 - hitChance >> 1);
                // Clubs 0 to 3 lose 128 points anywhere except the tee.
                if ((ballX[ballIndex] != teeX || ballY[ballIndex] != teeY) && club <= 3)
                    score -= 128;
                // Club 16 loses 24 points, so it wins only when it is clearly closest.
                if (club == 16)
                    score -= 24;
                if (score > bestScore)
                {
                    bestClub = (byte)club;
                    bestScore = score;
                }
            }
        }
        else
            bestClub = 16;
        // Stores the winner and marks the view as stale so the next draw re-renders it.
        clubIndexes[ballIndex] = bestClub;
        aimCache = -100000;
    }

    /**
     * Called each tick. During flight (state 11) keys only set spin; otherwise they turn the aim
     * and cycle clubs, and the view is re-rendered when the aim has moved far enough.
     */
    public final void updateAim()
    {
        if (midlet.screenState == 11)
        {
            if (!landed)
            {
                // Up and down adjust spin within -4..4, and only before the ball first touches
                // down.
                if (spinAmount < 4 && midlet.keyStates[2])
                    spinAmount++;
                else if (spinAmount > -4 && midlet.keyStates[8])
                    spinAmount--;
            }
        }
        else
        {
            // Re-render the 3D view once the aim has turned far enough
            if ((aimAngles[ballIndex] < aimCache - 17 || aimAngles[ballIndex] > aimCache + 17) && (ballIndex != 2 || midlet.screenState != 15) && surfaceType != 3)
            {
                // Switches to state 20 during the render and restores the previous state
                // afterwards.
                byte previousState = midlet.screenState;
                midlet.setScreenState(20);
                renderView();
                midlet.setScreenState(previousState);
            }
            // Left and right keys turn the aim by one degree per call while held.
            if (midlet.keyStates[4])
                aimAngles[ballIndex]--;
            if (midlet.keyStates[6])
                aimAngles[ballIndex]++;
            if (surfaceType != 8)
            {
                // Club changes are blocked on surface type 8. Clearing the up and down states
                // consumes the press, so each press moves one club.
                int direction = (midlet.keyStates[8] ? 1 : 0) - (midlet.keyStates[2] ? 1 : 0);
                if (direction != 0)
                {
                    midlet.keyStates[8] = false;
                    midlet.keyStates[2] = false;
                    do
                    {
                        // Adding 17 keeps the modulo non-negative when stepping down from 0; clubs
                        // 1, 3 and 5 are skipped in either direction.
                        clubIndexes[ballIndex] = (byte)((clubIndexes[ballIndex] + 17 + direction) % 17);
                    }
                    while (clubIndexes[ballIndex] == 1 || clubIndexes[ballIndex] == 3 || clubIndexes[ballIndex] == 5);
                }
            }
            // Wind direction wanders by -1, 0 or +1 each tick, since randomBelow(384) >> 7 is 0, 1
            // or 2.
            winds[(ballIndex << 1) + 1] += (randomBelow(384) >> 7) - 1;
        }
    }

    /**
     * Draws the text in black one pixel down-right, then in the colour on top.
     */
    public final void drawShadowedString(Graphics graphics, String text, int x, int y, int anchor, int color)
    {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Composites one frame. The top band holds the sky, the 3D view, the aim marker, weather
     * particles and the overview map; then follow the ball, golfer and text lines. In state 10 the
     * top band is redrawn only for the first 5 frames and some text only for the first 10.
     */
    public final void drawGameView(Graphics graphics)
    {
        // While aiming, nothing is drawn until renderView has produced a view.
        if (midlet.screenState == 9 && aimCache == -100000)
            return;
        if (midlet.screenState != 10 || midlet.frameCounter < 5)
        {
            if (midlet.customCourse[ballIndex] != 0)
                graphics.setColor(midlet.readIntFromSave(midlet.readShortFromSave(midlet.readShortFromSave(20) + 28) + (weatherTimers[ballIndex] > 0 ? 4 : 0)));
            else
                graphics.setColor(groundColors[weatherTimers[ballIndex] > 0 ? 1 : 0]);
            // The view image starts at y = 87, so 3D rows map to screen row 157 + 532480 / depth
            // (87 + 70 offset).
            graphics.fillRect(0, 0, 240, 87);
            graphics.drawImage(viewBuffer, 0, 87, Graphics.TOP | Graphics.LEFT);
            if (midlet.screenState == 9 || midlet.screenState == 32)
            {
                // Two passes at the estimated landing point: pass 0 draws a two-tone post, and
                // pass 1 a dot moving out from the ball in steps driven by frameCounter.
                int power = (estimateDistance() << 1) / 5;
                for (int pass = 0; pass < 2; pass++)
                {
                    if (pass == 1)
                    {
                        int step;
                        if (power < 32)
                        {
                            // Short shots step by an eighth of the distance (at least 1) and
                            // longer ones by 4; power / step gives the number of animation
                            // positions.
                            step = power >> 3;
                            if (step == 0)
                                step = 1;
                        }
                        else
                            step = 4;
                        power = midlet.frameCounter % (power / step) * step;
                    }
                    // Projects the point along the aim, relative to the view direction saved in
                    // aimCache, with the same formulas as renderView.
                    int side = power * sinDeg(aimAngles[ballIndex] - aimCache);
                    int depth = power * cosDeg(aimAngles[ballIndex] - aimCache) + 5120;
                    int screenX = (side >> 16) + side * 260 / depth + 140;
                    int screenY = 157 + 532480 / depth;
                    // The ground height there lifts the marker by the same depth scaling as the
                    // terrain.
                    int targetHeight = heightAt(cameraX + (power * sinDeg(aimAngles[ballIndex]) >> 2), cameraY - (power * cosDeg(aimAngles[ballIndex]) >> 2));
                    int scale = 2129920 / depth;
                    int markerY = screenY - ((targetHeight - groundLevel) * scale >> 7);
                    if (pass == 0)
                    {
                        graphics.setColor(10066176);
                        graphics.drawLine(screenX, markerY, screenX, markerY - (30 * scale >> 8) - 4);
                        graphics.setColor(13421568);
                        graphics.drawLine(screenX + 1, markerY, screenX + 1, markerY - (30 * scale >> 8) - 4);
                    }
                    else
                    {
                        graphics.setColor(15658632);
                        graphics.drawLine(screenX, markerY, screenX, markerY);
                    }
                }
            }
            // Weather particles drift with the wind relative to the view, fall, and are clipped to
            // the view area.
            if (weatherTimers[ballIndex] > 0)
            {
                // Wind direction is in 4-degree units; subtracting aimCache expresses it in view
                // space.
                int driftX = winds[ballIndex << 1] * sinDeg((winds[(ballIndex << 1) + 1] << 2) - aimCache) >> 10;
                int driftY = -(winds[ballIndex << 1] * cosDeg((winds[(ballIndex << 1) + 1] << 2) - aimCache)) >> 10;
                graphics.setColor(13421772);
                graphics.setClip(0, 43, 240, 179);
                for (int p = 0; p < 384; p += 3)
                {
                    // Live particles move; those that have landed (height at or below 0) or come
                    // too close (depth at or below 0) are respawned.
                    if (particles[p + 1] > 0 && particles[p + 2] > 0)
                    {
                        particles[p] += driftX >> 1;
                        particles[p + 1] -= 16 + (winds[ballIndex << 1] >> 2);
                        particles[p + 2] += driftY >> 1;
                    }
                    else
                    {
                        particles[p] = (short)(randomBelow(384) - 192);
                        // The -64 marker from renderView spawns at a random height, so the first
                        // frame is already filled; otherwise particles respawn near the top, at
                        // 240 to 255.
                        particles[p + 1] = particles[p + 1] == -64 ? (short)randomMasked(256) : (short)(240 + randomMasked(16));
                        particles[p + 2] = (short)(randomBelow(randomMasked(512) + 1) + 1);
                    }
                    if (particles[p + 1] > 0 && particles[p + 2] > 0)
                    {
                        // Nearer particles (smaller depth) project larger, and the streak is drawn
                        // along the drift.
                        int size = 65536 / (256 + (particles[p + 2] << 3)) + 16;
                        int px = 120 + (particles[p] * size * 240 >> 12);
                        int py = 113 + (163 * size >> 8) - (particles[p + 1] * size * 179 >> 14);
                        graphics.drawLine(px, py, px + (driftX * size * 240 >> 14), py + (size * 179 >> 11));
                        // Particles leaving the screen in the drift direction are marked for
                        // respawn.
                        if (px < 0 && driftX < 0 || px > 240 && driftX > 0)
                            particles[p + 1] = 0;
                    }
                }
                graphics.setClip(0, 0, 240, 266);
            }
            int mapW;
            int mapH;
            int imageIndex;
            int scale;
            int markerX;
            int markerY;
            // Uses the close-up map when the ball is inside its window with a margin of 4 file
            // units; 5242880 / viewScale is the window's 80-pixel width in ball units.
            if (ballX[ballIndex] > viewOriginX + 4 << 8 && ballX[ballIndex] < (viewOriginX - 4 << 8) + 5242880 / viewScale && ballY[ballIndex] > viewOriginY + 4 << 8
                    && ballY[ballIndex] < (viewOriginY - 4 << 8) + 5242880 / viewScale)
            {
                mapW = 80;
                mapH = 80;
                imageIndex = 1;
                scale = viewScale;
                int originX = viewOriginX * scale >> 8;
                int originY = viewOriginY * scale >> 8;
                // Ball position on the close-up map; its image sits 78 pixels in from the left.
                markerX = (ballX[ballIndex] * scale >> 16) - originX + 2 + 78;
                markerY = (ballY[ballIndex] * scale >> 16) - originY + 2;
            }
            else
            {
                mapW = (boundsMaxX - boundsMinX) * fitScale >> 8;
                mapH = (boundsMaxY - boundsMinY) * fitScale >> 8;
                imageIndex = 0;
                scale = fitScale;
                int originX = boundsMinX * scale >> 8;
                int originY = boundsMinY * scale >> 8;
                // The whole-hole map is centred in its 236 x 80 area.
                markerX = (ballX[ballIndex] * scale >> 16) - originX + 2 + (236 - mapW >> 1);
                markerY = (ballY[ballIndex] * scale >> 16) - originY + 2 + (80 - mapH >> 1);
            }
            // Clips to the chosen map so the aim line and ball marker stay inside it.
            graphics.setClip(240 - mapW >> 1, 2 + (80 - mapH >> 1), mapW, mapH);
            graphics.drawImage(overviewImages[imageIndex], 240 - mapW >> 1, 2 + (80 - mapH >> 1), Graphics.TOP | Graphics.LEFT);
            if (midlet.screenState == 9 || midlet.screenState == 10 || midlet.screenState == 32)
            {
                // The aim line on the map has the estimated shot length at the map's scale.
                int reach = (estimateDistance() * scale >> 7) / 5;
                int aimX = markerX + (reach * sinDeg(aimAngles[ballIndex]) >> 10);
                int aimY = markerY - (reach * cosDeg(aimAngles[ballIndex]) >> 10);
                graphics.setColor(16711680);
                graphics.drawLine(markerX, markerY, aimX, aimY);
                graphics.setColor(16776960);
                graphics.drawLine(aimX, aimY, aimX, aimY);
                graphics.drawArc(aimX - 3, aimY - 3, 6, 6, 0, 360);
            }
            int ground = heightAt(ballX[ballIndex], ballY[ballIndex]);
            // The ball marker is hidden when out of bounds, when resting on surface type 3, or
            // when holed.
            if (surfaceType != -2 && (surfaceType != 3 || ballElevation >> 1 != ground) && (ballX[ballIndex] != holeX || ballY[ballIndex] != holeY))
            {
                graphics.setColor(4473924);
                graphics.drawLine(markerX - 1, markerY - 1, markerX, markerY - 1);
                graphics.drawLine(markerX - 2, markerY, markerX + 1, markerY);
                graphics.drawLine(markerX - 1, markerY + 1, markerX, markerY + 1);
                // The ball is drawn above its shadow by its height over the ground, at the map's
                // scale.
                int ballScreenY = markerY - ((ballElevation - (ground << 1)) * scale >> 14);
                graphics.setColor(8947848);
                graphics.drawLine(markerX - 1, ballScreenY - 1, markerX, ballScreenY - 1);
                graphics.drawLine(markerX - 2, ballScreenY, markerX - 2, ballScreenY + 1);
                graphics.drawLine(markerX + 1, ballScreenY, markerX + 1, ballScreenY + 1);
                graphics.drawLine(markerX - 1, ballScreenY + 2, markerX, ballScreenY + 2);
                graphics.setColor(16777215);
                graphics.drawLine(markerX - 1, ballScreenY, markerX, ballScreenY);
                graphics.drawLine(markerX - 1, ballScreenY + 1, markerX, ballScreenY + 1);
            }
            graphics.setClip(0, 0, 240, 266);
            // Draws a bevelled frame around the map with three shades.
            int frameX = 240 - mapW >> 1;
            int frameY = 80 - mapH >> 1;
            graphics.setColor(10070698);
            graphics.drawRect(frameX - 2, frameY, mapW + 3, mapH + 3);
            graphics.setColor(7833736);
            graphics.drawLine(frameX - 1, frameY + 1, frameX + mapW, frameY + 1);
            graphics.drawLine(frameX - 1, frameY + 1, frameX - 1, frameY + mapH + 1);
            graphics.setColor(12307660);
            graphics.drawLine(frameX - 1, frameY + mapH + 2, frameX + mapW, frameY + mapH + 2);
            graphics.drawLine(frameX + mapW, frameY + 2, frameX + mapW, frameY + mapH + 2);
        }
        // Clips to the 3D view area for the ball and golfer.
        graphics.setClip(2, 85, 240, 179);
        // The 3D ball is drawn only while not holed and only when the view has been rendered.
        if ((ballX[ballIndex] != holeX || ballY[ballIndex] != holeY) && aimCache != -100000)
        {
            int relX = ballX[ballIndex] - cameraX;
            int relY = ballY[ballIndex] - cameraY;
            // Ball size shrinks with distance from the camera; at 0 the ball is skipped.
            int size = 20000 / (integerSqrt(relX * relX + relY * relY) + 5120);
            if (size > 0)
            {
                int viewSin = sinDeg(aimCache);
                int viewCos = -cosDeg(aimCache);
                int depth = (relX * viewSin + relY * viewCos >> 8) + 5120;
                int side = -relX * viewCos + relY * viewSin >> 8;
                if (depth <= 0)
                    depth = 64;
                int screenX = 140 + (side >> 16) + side * 260 / depth;
                int screenY = 157 + 532480 / depth;
                int scale = 2129920 / depth;
                graphics.setColor(0);
                // Shadow at ground height, then the ball raised by its elevation, both relative to
                // the camera's ground level.
                graphics.fillRect(screenX - (size >> 1), screenY - ((heightAt(ballX[ballIndex], ballY[ballIndex]) - groundLevel) * scale >> 7), size, size - 1);
                graphics.setColor(16777215);
                graphics.fillRect(screenX - (size >> 1), screenY - (((ballElevation >> 1) - groundLevel) * scale >> 7) - 1, size, size);
            }
        }
        // Ball 2 in state 24 hides the golfer once the animation has started.
        if (ballIndex != 2 || midlet.screenState != 24 || animFrame == 0)
        {
            drawGolfer(graphics, 140, 263);
            graphics.setClip(2, 85, 240, 179);
        }
        if (midlet.screenState == 10)
            midlet.sprites[0].paint(graphics, 54, 163);
        graphics.setFont(midlet.fonts[2]);
        if (midlet.screenState != 10 || midlet.frameCounter < 10)
        {
            // Distance to the hole in file units. Settings bit 0 scales it by 117/128 and switches
            // the text ids; distances under one unit use a finer unit.
            int toHole = JavaGolfMIDlet.distance(holeX - ballX[ballIndex], holeY - ballY[ballIndex]);
            if ((midlet.settings & 1) != 0)
                toHole = toHole * 117 >> 7;
            String distanceText = (midlet.settings & 1) != 0
                    ? toHole >= 256 ? JavaGolfMIDlet.formatText(midlet.getText(13), String.valueOf(toHole >> 8))
                    : JavaGolfMIDlet.formatText(midlet.getText(14), String.valueOf(toHole * 100 >> 8))
                    : toHole >= 256 && surfaceType != 8 ? JavaGolfMIDlet.formatText(midlet.getText(10), String.valueOf(toHole >> 8))
                    : JavaGolfMIDlet.formatText(midlet.getText(11), String.valueOf(toHole * 3 >> 8));
            graphics.setClip(0, 0, 240, 266);
            // Hole and stroke lines are skipped in states 23, 33 and 38 and once the ball is
            // holed.
            if (midlet.screenState != 23 && midlet.screenState != 33 && midlet.screenState != 38 && (ballX[ballIndex] != holeX || ballY[ballIndex] != holeY))
            {
                byte hole = midlet.currentHoles[ballIndex];
                String holeText = JavaGolfMIDlet.formatText(midlet.getText(49), String.valueOf(hole + 1));
                // Shows the number of the next stroke; ball 2 with currentPlayer 1 reads stroke
                // slot 4. Each slot has 18 holes.
                String strokeText = new StringBuffer().append(midlet.strokes[(ballIndex == 2 && currentPlayer == 1 ? 4 : ballIndex) * 18 + hole] + 1)
                        .append("(").append(midlet.getHolePars()[hole]).append(") ").append(distanceText).toString();
                int holeWidth = midlet.fonts[2].stringWidth(holeText);
                int strokeWidth = midlet.fonts[2].stringWidth(strokeText);
                int maxWidth = holeWidth > strokeWidth ? holeWidth : strokeWidth;
                drawShadowedString(graphics, holeText, 2 + (maxWidth - holeWidth >> 1), 86, Graphics.TOP | Graphics.LEFT, 16777215);
                drawShadowedString(graphics, strokeText, 2 + (maxWidth - strokeWidth >> 1), 87 + midlet.fonts[2].getHeight(), Graphics.TOP | Graphics.LEFT, 16772778);
            }
        }
        if (midlet.screenState == 9 || midlet.screenState == 10 || midlet.screenState == 32)
        {
            if (surfaceType != 8)
            {
                String windText;
                // Displayed wind is (strength * 10 >> 4) + 3 in one unit setting and strength + 3
                // in the other.
                if ((midlet.settings & 1) == 0)
                    windText = JavaGolfMIDlet.formatText(midlet.getText(15), String.valueOf((winds[ballIndex << 1] * 10 >> 4) + 3));
                else
                    windText = JavaGolfMIDlet.formatText(midlet.getText(16), String.valueOf(winds[ballIndex << 1] + 3));
                int windWidth = midlet.fonts[2].stringWidth(windText);
                drawShadowedString(graphics, windText, 238 - windWidth, 264, Graphics.BOTTOM | Graphics.LEFT, 11197951);
                if (midlet.screenState != 10 || midlet.frameCounter < 10)
                {
                    // Wind arrow: a triangle whose corners lie at the wind angle and 140 degrees
                    // either side, relative to the view.
                    int arrowX = 214 - (windWidth - 24 >> 1);
                    int arrowY = 244 - midlet.fonts[2].getHeight();
                    int windAngle = (winds[(ballIndex << 1) + 1] << 2) - aimCache;
                    int[] directions = {sinDeg(windAngle), -cosDeg(windAngle), sinDeg(windAngle - 140), -cosDeg(windAngle - 140), sinDeg(windAngle + 140), -cosDeg(windAngle + 140)};
                    int[] corners = new int[6];
                    for (int k = 0; k < 3; k++)
                    {
                        corners[k << 1] = arrowX + 12 + (directions[k << 1] * 12 >> 10);
                        corners[(k << 1) + 1] = arrowY + 9 + (directions[(k << 1) + 1] * 9 >> 10);
                    }
                    graphics.setColor(0);
                    graphics.drawLine(corners[0], corners[1] + 1, corners[2], corners[3] + 1);
                    graphics.drawLine(corners[0], corners[1] + 1, corners[4], corners[5] + 1);
                    graphics.drawLine(corners[2], corners[3] + 1, corners[4], corners[5] + 1);
                    // Fills the triangle with 33 lines from the tip, each a little darker than the
                    // last.
                    for (int k = 0; k <= 32; k++)
                    {
                        int fromX = corners[0] + ((corners[2] - corners[0]) * k >> 5);
                        int fromY = corners[1] + ((corners[3] - corners[1]) * k >> 5);
                        int toX = corners[0] + ((corners[4] - corners[0]) * k >> 5);
                        int toY = corners[1] + ((corners[5] - corners[1]) * k >> 5);
                        graphics.setColor(16777215 - (weatherTimers[ballIndex] > 0 ? 328964 : 328961) * k);
                        graphics.drawLine(fromX, fromY, toX, toY);
                    }
                }
            }
            graphics.setClip(0, 0, 240, 266);
            byte club = clubIndexes[ballIndex];
            int labelOffset = 0;
            int iconIndex;
            // Icon 0 for clubs 0 to 4, icon 2 for club 16, and icon 1 for the rest.
            if (club <= 4)
                iconIndex = 0;
            else if (club != 16)
                iconIndex = 1;
            else
                iconIndex = 2;
            graphics.drawImage(clubImages[iconIndex], 2 + (26 - clubImages[iconIndex].getWidth() >> 1), 266 - clubImages[iconIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
            int textX = 28;
            String clubText;
            // Clubs 0 to 4 are numbered from 1, and clubs 5 to 13 are numbered from 1 again.
            if (club <= 4)
                clubText = JavaGolfMIDlet.formatText(midlet.getText(34), String.valueOf(clubIndexes[ballIndex] + 1 - 0));
            else if (club <= 13)
                clubText = JavaGolfMIDlet.formatText(midlet.getText(35), String.valueOf(clubIndexes[ballIndex] + 1 - 5));
            else if (club == 14)
                clubText = midlet.getText(36);
            else if (club == 15)
                clubText = midlet.getText(37);
            else
                clubText = midlet.getText(38);
            // Estimated carry shown next to the club, hidden on surface type 8.
            int reach = estimateDistance();
            if ((midlet.settings & 1) != 0)
                reach = reach * 117 >> 7;
            if (surfaceType != 8)
            {
                drawShadowedString(graphics, JavaGolfMIDlet.formatText(midlet.getText((midlet.settings & 1) != 0 ? 13 : 10), String.valueOf(reach)), textX + 4,
                        263 - midlet.fonts[2].getHeight(), Graphics.BOTTOM | Graphics.LEFT, 11197951);
                drawShadowedString(graphics, clubText, textX + 4, 264, Graphics.BOTTOM | Graphics.LEFT, 11197951);
            }
            if (midlet.screenState != 10 || midlet.frameCounter < 10)
            {
                // Hit chance is shown only when it is below 100.
                int hitChance = computeHitChance();
                if (hitChance < 100)
                {
                    String percentText = new StringBuffer().append(hitChance).append("%").toString();
                    String label = midlet.getText(167);
                    int labelWidth = midlet.fonts[2].stringWidth(label);
                    int percentWidth = midlet.fonts[2].stringWidth(percentText);
                    int maxWidth = labelWidth > percentWidth ? labelWidth : percentWidth;
                    drawShadowedString(graphics, label, 238 - (maxWidth + labelWidth >> 1), 86, Graphics.TOP | Graphics.LEFT, 16772778);
                    drawShadowedString(graphics, percentText, 238 - (maxWidth + percentWidth >> 1), 87 + midlet.fonts[2].getHeight(), Graphics.TOP | Graphics.LEFT, 16772778);
                }
            }
            // Ball 2 shows which player is up.
            if (ballIndex == 2)
                drawShadowedString(graphics, new StringBuffer().append("P").append(String.valueOf(currentPlayer + 1)).toString(), 120, 87, Graphics.TOP | Graphics.HCENTER,
                        16777215);
        }
        // Spin indicator during flight, before the ball first touches down, for any club but 16,
        // after frame 6 of the swing.
        if (!landed && midlet.screenState == 11 && clubIndexes[ballIndex] != 16 && animFrame > 6)
        {
            graphics.drawImage(spinImage, 214, 240, Graphics.TOP | Graphics.LEFT);
            // Spin shifts the rotation speed, since each frame advances the phase by 50 + 3 *
            // spinAmount modulo 45.
            spinPhase = (spinPhase + 50 + spinAmount * 3) % 45;
            for (int k = 0; k < 4; k++)
            {
                int angle = spinPhase + k * 45;
                int cos = cosDeg(angle);
                int sin = sinDeg(angle);
                graphics.setColor(6715272 - 65793 * ((sin >> 5) + (cos >> 4)));
                graphics.drawLine(219 - (sin >> 9), 250 + (cos * 7 >> 10), 224, 250 + (cos * 10 >> 10));
                graphics.drawLine(229 + (sin >> 9), 250 + (cos * 7 >> 10), 224, 250 + (cos * 10 >> 10));
            }
        }
    }

    /**
     * Draws one golfer frame by clipping a sub-rectangle of a frame image and offsetting the image
     * so the wanted part lands at x, y.
     */
    public final void drawGolfer(Graphics graphics, int x, int y)
    {
        int frameImage;
        byte clipWidth;
        byte clipOffset;
        int sourceOffset;
        // With club 16, the first 12 frames use image 6, cut into 24-pixel cells, and frames
        // beyond 2 reuse cell 2.
        if (animFrame < 12 && clubIndexes[ballIndex] == 16)
        {
            frameImage = 6;
            int putFrame = animFrame < 2 ? animFrame : 2;
            x -= 22;
            y += 2;
            clipWidth = 24;
            clipOffset = 0;
            sourceOffset = clipWidth * putFrame;
        }
        else
        {
            // Per frame: source offset, clip offset, clip width
            byte[] frameLayout = {0, 19, 45, 45, 19, 37, 0, 0, 42, 42, 13, 29, 0, 20, 23, 23, 20, 24, 0, 8, 34, 34, 21, 43, 0,
                    22, 20, 20, 12, 31, 0, 21, 21, 21, 19, 36};
            // Two consecutive frames share one image and differ only in the cut-out region.
            frameImage = animFrame >> 1;
            int frameParity = animFrame & 1;
            x -= 62;
            y += 3;
            clipWidth = frameLayout[animFrame * 3 + 2];
            clipOffset = frameLayout[animFrame * 3 + 1];
            sourceOffset = frameLayout[animFrame * 3];
        }
        // Height from the image, so frames are bottom-aligned at y.
        int height = midlet.golferFrames[frameImage].getHeight();
        graphics.setClip(x + clipOffset, y - height, clipWidth, height);
        graphics.drawImage(midlet.golferFrames[frameImage], x + clipOffset - sourceOffset, y - height, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Simulates a straight shot with the current club and skills, without aim, power or hit-chance
     * effects, and returns the carry plus roll in file units rounded to the nearest 5. It
     * overwrites the velocity fields, which computeFlight(true) resets when a shot starts.
     */
    public final int estimateDistance()
    {
        int height = 0;
        int total = 0;
        // Bounces use surface 8's parameters when the ball is on type 8 and surface 1's otherwise.
        int surface = surfaceType == 8 ? 8 : 1;
        computeFlight(false);
        // Runs until the ball is on the ground and slower than 4096.
        while (velocityY > 4096 || height > 0)
        {
            total += velocityY >> 8;
            verticalSpeed -= 5;
            height += verticalSpeed;
            // On touchdown, speed is cut by the surface's bounce factor (16 less in weather) and
            // vertical speed is reversed and divided by its damping.
            if (height < 0)
            {
                int bounce = surfaceParams[surface * 5 + 0] & 0xff;
                if (weatherTimers[ballIndex] > 0 && bounce > 16)
                    bounce -= 16;
                height = 0;
                velocityY = velocityY * bounce >> 8;
                verticalSpeed = -verticalSpeed / surfaceParams[surface * 5 + 3];
                continue;
            }
            // Air drag of 250/256 per step.
            velocityY = velocityY * 250 >> 8;
        }
        // total is in ball units; >> 8 gives file units. For example 148 becomes (148 + 2) / 5 * 5
        // = 150.
        return ((total >> 8) + 2) / 5 * 5;
    }

    /**
     * Returns the shot's success percentage from 0 to 100. A club's base chance is raised by skill
     * and then blended with the lie quality, so a perfect lie of 100 always gives 100.
     */
    public final int computeHitChance()
    {
        byte lie = lieQualities[ballIndex];
        byte club = clubIndexes[ballIndex];
        int chance;
        // Base chance by club: 11..15 for clubs 0 to 4, 28..52 in steps of 3 for clubs 5 to 13, 60
        // and 70 for 14 and 15, and 5 for club 16.
        if (club <= 4)
            chance = 10 + (club + 1 - 0);
        else if (club <= 13)
            chance = 25 + (club + 1 - 5) * 3;
        else if (club == 14)
            chance = 60;
        else if (club == 15)
            chance = 70;
        else
            chance = 5;
        // A non-plain shot type halves the gap to 100.
        if (shotTypes[ballIndex] != 0)
            chance = 100 - (100 - chance >> 1);
        // Each skill level adds a fraction of the chance: 6/256 for skill 2, and 2/256 each for
        // skill 3 and for skill 4 or 5 by club.
        int skilled = chance * (256 + (ballIndex == 3 ? 9 : skillLevels[2]) * 6 + (ballIndex == 3 ? 9 : skillLevels[3]) * 2
                + (ballIndex == 3 ? 9 : skillLevels[club <= 4 ? 4 : 5]) * 2) >> 8;
        // Weights the lie squared against the skilled chance squared. For example, lie 80 and
        // skilled 60 give (6400 + 20 * 3600 / 100) / 100 = 71.
        return (lie * lie + (100 - lie) * (skilled * skilled) / 100) / 100;
    }

    /**
     * Finds the surface under the ball. It tests shapes from last to first, so later shapes take
     * priority, and checks the bounding box before the even-odd test. It yields 0 if none contains
     * the ball and -2 outside the hole bounds.
     */
    public final void updateSurface()
    {
        int gx = ballX[ballIndex] >> 4;
        int gy = ballY[ballIndex] >> 4;
        // Bounds are in file units and the position in shape units, which are file units times 16.
        if (gx < boundsMinX << 4 || gy < boundsMinY << 4 || gx >= boundsMaxX << 4 || gy >= boundsMaxY << 4)
        {
            surfaceType = -2;
            return;
        }
        for (int shape = courseShapes.length - 1; shape >= 0; shape--)
        {
            if (gx < courseShapes[shape][1] || gy < courseShapes[shape][2] || gx > courseShapes[shape][3] || gy > courseShapes[shape][4])
                continue;
            int end = courseShapes[shape].length - 2;
            // Vertex y minus ball y, doubled and reduced by one, so the value is odd and a vertex
            // never sits exactly on the ball's row.
            int prevEdge = (courseShapes[shape][6] - gy << 1) - 1;
            int inside = 0;
            // Even-odd test: count edges crossed by a ray from the ball
            for (int edge = 5; edge < end; edge += 2)
            {
                int nextEdge = (courseShapes[shape][edge + 3] - gy << 1) - 1;
                // The edge spans the ball's row; the cross-product sign tells which side of the
                // edge the ball is on, so only crossings on one side of the ball flip the parity.
                if (prevEdge * nextEdge < 0)
                {
                    if (prevEdge > 0)
                    {
                        if (((courseShapes[shape][edge] - gx << 1) - 1) * (prevEdge - nextEdge) - prevEdge * (courseShapes[shape][edge] - courseShapes[shape][edge + 2] << 1) > 0)
                            inside = inside == 0 ? 1 : 0;
                    }
                    else if (((courseShapes[shape][edge + 2] - gx << 1) - 1) * (nextEdge - prevEdge) - nextEdge * (courseShapes[shape][edge + 2] - courseShapes[shape][edge] << 1) > 0)
                        inside = inside == 0 ? 1 : 0;
                }
                prevEdge = nextEdge;
            }

            if (inside != 0)
            {
                surfaceType = courseShapes[shape][0];
                return;
            }
        }

        // No shape contains the ball.
        surfaceType = 0;
    }

    /**
     * Starts a shot: records the start and safe positions and the starting surface, resets
     * landing, obstacle and spin state, perturbs the aim by curve and skill, computes launch
     * velocities, and then damps the curve for flight. The order matters, because computeFlight
     * reads the perturbed aim.
     */
    public final void beginShot()
    {
        shotStartX[ballIndex] = ballX[ballIndex];
        shotStartY[ballIndex] = ballY[ballIndex];
        safeX[ballIndex] = ballX[ballIndex];
        safeY[ballIndex] = ballY[ballIndex];
        lastSurface = surfaceType;
        landed = false;
        hitObstacle = false;
        spinAmount = 0;
        // The random offset is larger for club 16 (up to 72 rather than 24) and shrinks as skill 1
        // rises towards 10.
        aimAngles[ballIndex] += curveStrength * (10 - (ballIndex == 3 ? 9 : skillLevels[1])) * randomBelow(clubIndexes[ballIndex] == 16 ? 72 : 24) >> 10;
        computeFlight(true);
        // Curve is scaled to 70% at zero skill; skills 1, 2 and 6 raise the factor, with 2
        // counting most.
        curveStrength = curveStrength * (70 * (256 + (ballIndex == 3 ? 9 : skillLevels[1]) * 2 + (ballIndex == 3 ? 9 : skillLevels[2]) * 7
                + (ballIndex == 3 ? 9 : skillLevels[6])) >> 8) / 100;
    }

    /**
     * Computes velocityX, velocityY and verticalSpeed from club, skills and shot type. With true
     * it uses the real aim, power and hit chance and scales the result for flight; with false it
     * produces the straight reference shot used by estimateDistance.
     */
    public final void computeFlight(boolean includeSpin)
    {
        // Base speed 1300 plus weighted skill bonuses; ball 3 uses level 9 throughout.
        int speed = 1300 + ((ballIndex == 3 ? 9 : skillLevels[0]) * 12 + (ballIndex == 3 ? 9 : skillLevels[clubIndexes[ballIndex] <= 4 ? 4 : 5]) * 6
                + (ballIndex == 3 ? 9 : skillLevels[6]) * 4);
        if (includeSpin)
        {
            // Power up to 256 is eased, speed * (1 - (1 - p)^2). For example p = 128 gives
            // 192/256, 75%. Club 16 and power above 256 scale linearly.
            if (powerFactor <= 0x100 && clubIndexes[ballIndex] != 16)
                speed = speed * (0x100 - ((0x100 - powerFactor) * (0x100 - powerFactor) >> 8)) >> 8;
            else
                speed = speed * powerFactor >> 8;
        }
        else if (clubIndexes[ballIndex] != 16)
        {
            // In the estimate, shot types 1 and 2 shorten the shot to 244/256 and 228/256.
            if (shotTypes[ballIndex] == 1)
                speed = speed * 244 >> 8;
            else if (shotTypes[ballIndex] == 2)
                speed = speed * 228 >> 8;
        }
        if (includeSpin)
        {
            // A real shot loses speed by the square of the miss chance. For example hit chance 80
            // keeps 96%.
            int hitChance = computeHitChance();
            speed = speed * (100 - (100 - hitChance) * (100 - hitChance) / 100) / 100;
        }

        int launchSpeed;
        int lift;
        // Clubs 0 to 4 have loft 11 + 3 * club, and their launch angle sits halfway between 15 and
        // the loft. For example club 0 gives loft 11 and angle 13.
        if (clubIndexes[ballIndex] <= 4)
        {
            int loft = 11 + clubIndexes[ballIndex] * 3;
            launchSpeed = speed * 350 * cosDeg(loft * 2 - 5) >> 18;
            lift = 15 + (loft - 15 >> 1);
        }
        else if (clubIndexes[ballIndex] != 16)
        {
            // Clubs 5 to 13 have loft 4 * club - 5 (15 to 47); clubs 14 and 15 have 52 and 58.
            int loft;
            if (clubIndexes[ballIndex] <= 13)
                loft = clubIndexes[ballIndex] * 4 - 5;
            else
                loft = clubIndexes[ballIndex] * 6 - 32;
            launchSpeed = speed * 280 * cosDeg(loft + 5) >> 18;
            lift = 25 + (loft - 25 >> 1);
        }
        else
        {
            // Club 16 launches flat.
            lift = 0;
            launchSpeed = speed * 200 >> 8;
        }
        // Shot type 1 halves the launch angle; type 2 moves it an eighth of the way towards 50.
        if (clubIndexes[ballIndex] != 16)
        {
            if (shotTypes[ballIndex] == 1)
                lift >>= 1;
            else if (shotTypes[ballIndex] == 2)
                lift = 50 - ((50 - lift) * 7 >> 3);
        }
        // The estimate always uses 180 degrees, which puts all its speed into velocityY, the axis
        // estimateDistance measures.
        short yaw = includeSpin ? aimAngles[ballIndex] : 180;
        velocityX = (launchSpeed * sinDeg(yaw) >> 2) * cosDeg(lift) >> 10;
        velocityY = (launchSpeed * -cosDeg(yaw) >> 2) * cosDeg(lift) >> 10;
        // Vertical speed is a third of the launch speed's vertical part.
        verticalSpeed = (launchSpeed * sinDeg(lift) >> 10) / 3;
        if (includeSpin)
        {
            // Flight scale: horizontal speed to 2/5 and vertical to 1/5.
            velocityX = (velocityX << 1) / 5;
            velocityY = (velocityY << 1) / 5;
            verticalSpeed = (verticalSpeed << 1) / 10;
            // Adds the ground slope one step ahead, so a shot starts level with the terrain it
            // leaves.
            verticalSpeed += heightAt(ballX[ballIndex] + (velocityX >> 8), ballY[ballIndex] + (velocityY >> 8)) - heightAt(ballX[ballIndex], ballY[ballIndex]);
        }
    }

    /**
     * Advances the ball by one tick: two sub-steps, or one for club 16. It handles rolling,
     * bounces, the hole, surface type 3 and air effects. It returns false once the ball has
     * stopped, been holed, reached surface type 3 or left the bounds, and sets the new lie quality
     * when it stops on normal ground.
     */
    public final boolean updateBallPhysics()
    {
        int initialVerticalSpeed = verticalSpeed;
        boolean finished = false;
        int steps = clubIndexes[ballIndex] == 16 ? 1 : 2;
        while (steps-- != 0 && !finished)
        {
            ballX[ballIndex] += velocityX >> 8;
            ballY[ballIndex] += velocityY >> 8;
            // Gravity is 1 per sub-step.
            verticalSpeed--;
            ballElevation += verticalSpeed;
            updateSurface();
            // Leaving the hole bounds ends the shot at once.
            if (surfaceType == -2)
            {
                finished = true;
                continue;
            }
            int ground = heightAt(ballX[ballIndex], ballY[ballIndex]);
            // Offsets to the hole in shape units; the squared distance tests closeness.
            int toHoleX = holeX - ballX[ballIndex] >> 4;
            int toHoleY = holeY - ballY[ballIndex] >> 4;
            int holeDistanceSq = toHoleX * toHoleX + toHoleY * toHoleY;
            // Ball at or below the ground: snaps to the surface and handles rolling.
            if (ballElevation >> 1 <= ground)
            {
                int prevVelocityX = velocityX;
                int prevVelocityY = velocityY;
                ballElevation = ground << 1;
                // First contact converts key spin into roll spin. Grip grows with club number (0
                // to 65, 70 for club 15, none for club 16), and skills 1, 2 and 6 scale it. The
                // impact velocity is saved for later spin pushes.
                if (!landed)
                {
                    byte club = clubIndexes[ballIndex];
                    int spinGrip;
                    if (club <= 4)
                        spinGrip = (club - 0) * 5;
                    else if (club <= 13)
                        spinGrip = 10 + (club - 5) * 5;
                    else if (club == 14)
                        spinGrip = 65;
                    else if (club == 15)
                        spinGrip = 70;
                    else
                        spinGrip = 0;
                    spinAmount = ((spinAmount << 6) * spinGrip * (256 + (ballIndex == 3 ? 9 : skillLevels[1]) * 2
                            + (ballIndex == 3 ? 9 : skillLevels[2]) * 7 + (ballIndex == 3 ? 9 : skillLevels[6])) >> 8) / 100;
                    bounceX = velocityX;
                    bounceY = velocityY;
                    landed = true;
                    // A sound plays only on a real impact, falling faster than 5, and none for
                    // surface type 3.
                    if (verticalSpeed < -5)
                    {
                        if (surfaceType == 1 || surfaceType == 8)
                            midlet.playMusic(9);
                        else if (surfaceType == 4)
                            midlet.playMusic(6);
                        else if (surfaceType != 3)
                            midlet.playMusic(10);
                    }
                }
                // Within the hole radius (squared distance under 6), a slow ball is holed and
                // snapped to the hole; a faster ball is halved, pulled towards the hole and given
                // a small hop.
                if (holeDistanceSq < 6)
                {
                    if ((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8) < 16384)
                    {
                        finished = true;
                        ballX[ballIndex] = holeX;
                        ballY[ballIndex] = holeY;
                        midlet.playMusic(12);
                    }
                    else
                    {
                        velocityX = (velocityX >> 1) + (holeX - ballX[ballIndex] << 7);
                        velocityY = (velocityY >> 1) + (holeY - ballY[ballIndex] << 7);
                        verticalSpeed += randomMasked(2) + 1;
                    }
                }
                else if (surfaceType == 3)
                {
                    // Surface type 3 ends the shot where the ball is.
                    finished = true;
                    midlet.playMusic(11);
                }
                else
                {
                    // Rolling keeps friction/256 of the speed per step; weather removes 16 more,
                    // leaving the ball less speed.
                    int friction = surfaceParams[surfaceType * 5 + 0] & 0xff;
                    if (weatherTimers[ballIndex] > 0 && friction > 16)
                        friction -= 16;
                    velocityX = velocityX * friction >> 8;
                    velocityY = velocityY * friction >> 8;
                    int slope = heightAt(ballX[ballIndex] + (velocityX >> 8), ballY[ballIndex] + (velocityY >> 8)) - heightAt(ballX[ballIndex], ballY[ballIndex]);
                    // Vertical speed follows the slope ahead, damped by the surface's divisor.
                    verticalSpeed = slope + (slope - verticalSpeed) / surfaceParams[surfaceType * 5 + 3];
                    // The height difference across ±128 units pushes the ball downhill.
                    velocityX -= (heightAt(ballX[ballIndex] + 128, ballY[ballIndex]) - heightAt(ballX[ballIndex] - 128, ballY[ballIndex])) * 3 << 6;
                    velocityY -= (heightAt(ballX[ballIndex], ballY[ballIndex] + 128) - heightAt(ballX[ballIndex], ballY[ballIndex] - 128)) * 3 << 6;
                    // Spin decays by the same friction and adds speed along the impact direction;
                    // negative spin pulls the ball back.
                    if (spinAmount != 0)
                    {
                        if (spinAmount > 0)
                            spinAmount = spinAmount * friction >> 8;
                        else
                            spinAmount = -(-spinAmount * friction >> 8);
                        velocityX += bounceX * spinAmount >> 11;
                        velocityY += bounceY * spinAmount >> 11;
                    }
                }
                int changeX = prevVelocityX - velocityX;
                int changeY = prevVelocityY - velocityY;
                // Stops when there is no spin, the speed is under 4096, and the velocity barely
                // changed this step.
                if (spinAmount == 0 && (velocityX >> 6) * (velocityX >> 6) + (velocityY >> 6) * (velocityY >> 6) < 4096
                        && (changeX >> 6) * (changeX >> 6) + (changeY >> 6) * (changeY >> 6) < 16)
                    finished = true;
            }
            else
            {
                // Air drag of 250/256 per step.
                velocityX = velocityX * 250 >> 8;
                velocityY = velocityY * 250 >> 8;
                // Wind force grows with height and shrinks by 1/16 per level of skill 6.
                int windForce = winds[ballIndex << 1] * (((ballElevation >> 6) + 128) * (256 - (ballIndex == 3 ? 9 : skillLevels[6]) * 16) >> 8);
                velocityX += sinDeg(winds[(ballIndex << 1) + 1] << 2) * windForce >> 13;
                velocityY -= cosDeg(winds[(ballIndex << 1) + 1] << 2) * windForce >> 13;
                // Curve rotates the velocity slightly each step, by about 3 * curveStrength / 8192
                // radians.
                if (curveStrength != 0)
                {
                    int curvedX = velocityX - (3 * curveStrength * velocityY >> 13);
                    int curvedY = velocityY + (3 * curveStrength * velocityX >> 13);
                    velocityX = curvedX;
                    velocityY = curvedY;
                }
                int clearance = (ballElevation >> 1) - ground;
                // Near the hole and low: the ball is pushed away from the hole and loses some
                // height, and hitObstacle is set.
                if (holeDistanceSq < 5 && clearance < 50)
                {
                    // Subtracting the offset to the hole pushes the ball away from it.
                    velocityX -= holeX - ballX[ballIndex] << 8;
                    velocityY -= holeY - ballY[ballIndex] << 8;
                    verticalSpeed -= randomMasked(8);
                    hitObstacle = true;
                    midlet.playMusic(7);
                }
                else if (surfaceType == 5 && clearance < 128)
                {
                    // Low over type 5 there is a 1 in (32 + skill 3) chance of a deflection in a
                    // random direction at half speed; otherwise, above 32, the ball is slowed and
                    // jittered.
                    if (randomBelow(32 + (ballIndex == 3 ? 9 : skillLevels[3])) == 16)
                    {
                        int speed = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8)) >> 1;
                        int angle = randomBelow(360);
                        velocityX = speed * cosDeg(angle) >> 2;
                        velocityY = speed * sinDeg(angle) >> 2;
                        verticalSpeed -= 8 + randomMasked(16);
                        midlet.playMusic(8);
                    }
                    else if (clearance > 32)
                    {
                        velocityX = (velocityX * 240 >> 8) + (randomBelow(9) - 4 << 8);
                        velocityY = (velocityY * 240 >> 8) + (randomBelow(9) - 4 << 8);
                        verticalSpeed -= randomMasked(2);
                    }
                }
                else if (surfaceType == 9 && clearance < 32)
                {
                    // Low over type 9 the ball is slowed and jittered more strongly, by ±16 per
                    // axis.
                    velocityX = (velocityX * 240 >> 8) + (randomBelow(33) - 16 << 8);
                    velocityY = (velocityY * 240 >> 8) + (randomBelow(33) - 16 << 8);
                    verticalSpeed -= randomMasked(4);
                }
            }
            // Safe position for restarting; it stays at the last point outside surface type 3.
            if (surfaceType != 3)
            {
                safeX[ballIndex] = ballX[ballIndex];
                safeY[ballIndex] = ballY[ballIndex];
            }
        }
        // A ball stopped on normal ground gets a lie quality from the surface's range.
        if (finished && surfaceType != -2 && surfaceType != 3)
        {
            // Roll is random from 0 to 256; skill 3 below 5 lowers it, and a fast fall (negative
            // initial vertical speed) raises it. For example skill 3 at 5, vertical speed 0 and a
            // draw of 128 land halfway through the range.
            int roll = randomBelow(257) - (5 - (ballIndex == 3 ? 9 : skillLevels[3]) << 3) - (initialVerticalSpeed << 1);
            if (roll < 0)
                roll = 0;
            else if (roll > 256)
                roll = 256;
            lieQualities[ballIndex] = (byte)(surfaceParams[surfaceType * 5 + 1] + ((surfaceParams[surfaceType * 5 + 2] - surfaceParams[surfaceType * 5 + 1]) * roll >> 8));
            // Weather reduces an imperfect lie to 224/256.
            if (weatherTimers[ballIndex] > 0 && lieQualities[ballIndex] != 100)
                lieQualities[ballIndex] = (byte)(lieQualities[ballIndex] * 224 >> 8);
        }
        // True while the ball is still moving.
        return !finished;
    }

    /* Integer square root using Newton's method. */
    public static int integerSqrt(int n)
    {
        // Newton's method starting from n. It stops once the estimate no longer falls, giving
        // floor(sqrt(n)); n at or below 0 is returned unchanged. For example 10 goes 5, 3, 3, so
        // the result is 3.
        int result;
        int x = n;

        if (n > 0)
        {
            do
            {
                result = x;
                x = result + n / result >> 1;
            }
            while (x < result && x > 0);
            return result;
        }
        else
            return x;
    }

    /* Angle in degrees of the displacement (dx, dy). */
    public static int headingOf(int dx, int dy)
    {
        // A zero displacement returns 0.
        if (dx == 0 && dy == 0)
            return 0;
        // Scales the vector to a magnitude between 2048 and 4096, which keeps precision for small
        // inputs and avoids overflow in the squares.
        for (; dx < 2048 && dy < 2048 && dx > -2048 && dy > -2048; dx <<= 1, dy <<= 1) {}
        for (; dx > 4096 || dy > 4096 || dx < -4096 || dy < -4096; dx >>= 1, dy >>= 1) {}

        int ax = dx > 0 ? dx : -dx;
        int ay = dy > 0 ? dy : -dy;
        // Works from whichever axis is larger; ratio is the sine of the angle from that axis, in
        // 1024ths.
        int base = ay > ax ? 0 : -90;
        int ratio = ((ay > ax ? dx : dy) << 10) / integerSqrt(dx * dx + dy * dy);
        if (ay > ax)
        {
            if (dy > 0)
                base += 180;
            else
                ratio = -ratio;
        }
        else if (dx > 0)
            base += 180;
        else
            ratio = -ratio;
        // asin(r) is about r + r^3 / 6 (171/4096 approximates 1/24 at this scaling); << 3 / 143
        // converts 1024ths of a radian to degrees. 0 degrees points towards negative dy, matching
        // sinDeg and -cosDeg.
        return base + (ay > ax ? -1 : 1) * (ratio + ((ratio * (ratio * ratio >> 8) >> 10) * 171 >> 12) << 3) / 143;
    }

    /* Fixed-point sine of an angle in degrees (1024 = 1.0). */
    public static int sinDeg(int deg)
    {
        // Wraps into -180..180 and folds into -45..45 with the sine and cosine identities, where
        // the series is accurate.
        for (; deg > 180; deg -= 360) {}
        for (; deg < -180; deg += 360) {}
        if (deg > 135)
            return sinDeg(180 - deg);
        if (deg > 45)
            return cosDeg(deg - 90);
        if (deg < -135)
            return -sinDeg(deg + 180);
        if (deg < -45)
            return -cosDeg(deg + 90);

        // deg * 143 >> 3 is about deg * 1024 * pi / 180, the angle in 1024ths of a radian.
        int x = deg * 143 >> 3;
        int term = x;
        int result = term;
        // Taylor terms x - x^3/6 + x^5/120 - x^7/5040 in fixed point. For example sinDeg(30) gives
        // 536 - 24 = 512, one half.
        term = (term * x >> 11) * x / 3 >> 10;
        result -= term;
        term = (term * x >> 12) * x / 5 >> 10;
        return result + term - ((term * x / 6 >> 10) * x / 7 >> 10);
    }

    /* Fixed-point cosine of an angle in degrees (1024 = 1.0). */
    public static int cosDeg(int deg)
    {
        // Same wrap and fold as sinDeg.
        for (; deg > 180; deg -= 360) {}
        for (; deg < -180; deg += 360) {}
        if (deg > 135)
            return -cosDeg(180 - deg);
        if (deg > 45)
            return sinDeg(90 - deg);
        if (deg < -135)
            return -cosDeg(deg + 180);
        if (deg < -45)
            return sinDeg(90 + deg);

        // Series 1 - x^2/2 + x^4/24 - x^6/720, with 1024 as one; cosDeg(0) returns 1024.
        int x = deg * 143 >> 3;
        int term = x * x >> 11;
        int result = 0x400 - term;
        term = (term * x / 3 >> 10) * x >> 12;
        return result + term - ((term * x / 5 >> 10) * x / 6 >> 10);
    }

    /**
     * Result from 0 to i - 1, using the low 24 bits so the value is never negative; i must be
     * above 0.
     */
    public final int randomBelow(int i)
    {
        int j = random.nextInt();
        return (j & 0xffffff) % i;
    }

    /**
     * Masks with i - 1, so the range is 0 to i - 1 only when i is a power of two.
     */
    public final int randomMasked(int i)
    {
        int j = random.nextInt();
        return j & i - 1;
    }

    /**
     * Drawing is delegated to the MIDlet.
     */
    public final void paint(Graphics g2)
    {
        midlet.paint(g2);
    }

    /**
     * Called each tick: copies typed keys into midlet.keyStates, clears released ones, then sets
     * the soft-key labels for the current screen state and requests a repaint.
     */
    public final void updateSoftKeys()
    {
        // A typed key counts as down this tick even if it was already released, so quick taps are
        // not lost.
        for (int i = 0; i < 12; i++)
        {
            if (keyTyped[i])
            {
                keyTyped[i] = false;
                midlet.keyStates[i] = true;
            }
            else
            if (keyDown[i])
                midlet.keyStates[i] = false;
        }

        switch (midlet.screenState)
        {
        case 0:
        case 8:
        case 11:
        case 19:
        case 20:
        case 25:
        case 75:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 89:
        case 90:
        case 98:
        case 99:
            // -1 means a blank soft key for that side.
            setSoftKeys(-1, -1);
            break;

        case 9:
            setSoftKeys(166, 181);
            break;

        case 1:
        case 2:
        case 14:
        case 15:
        case 23:
        case 24:
        case 26:
        case 27:
        case 31:
        case 33:
        case 38:
        case 42:
        case 52:
        case 54:
        case 55:
        case 57:
        case 58:
        case 59:
        case 60:
        case 63:
        case 64:
        case 66:
        case 67:
        case 68:
        case 69:
        case 72:
        case 73:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 94:
        case 95:
        case 96:
        case 100:
            setSoftKeys(-1, 181);
            break;

        case 3:
            setSoftKeys(32, 181);
            break;

        case 4:
        {
            // Finds the highlighted menu entry (sprite mode bit 0x10); menu items are three
            // entries apart, and their sprites start at itemCount.
            int currentItem = -1;
            int spriteIndex = midlet.itemCount;
            for (int item = 0; item < midlet.menuItems.length; item += 3)
            {
                if ((midlet.sprites[spriteIndex].mode & 0x10) != 0)
                    currentItem = item;
                spriteIndex++;
            }

            if (currentItem != -1)
            {
                int secondaryId;
                if (currentItem > 3)
                    secondaryId = 18;
                else
                    secondaryId = 181;
                setSoftKeys(17, secondaryId);
            }
            break;
        }

        case 6:
            // Labels change only once the horizontal scroll has settled on a page; scrollX >> 8 is
            // the page.
            if ((midlet.scrollX & 0xff) == 0)
                switch (midlet.scrollX >> 8)
                {
                case 0:
                case 1:
                {
                    int secondaryId = -1;
                    int selected = 0;
                    // Page 0 lists skills 0 to 3 at 7500 per level, page 1 skills 4 to 6 at 5000.
                    int skillCount = midlet.scrollX != 0 ? 3 : 4;
                    int firstSkill = midlet.scrollX == 0 ? 0 : 4;
                    int costStep = midlet.scrollX == 0 ? 7500 : 5000;
                    for (int item = 0; item < skillCount; item++)
                        if ((midlet.sprites[(item << 2) + 5].mode & 0x10) != 0)
                            selected = item;

                    // The buy label appears below level 9 when money covers cost * (level + 1).
                    // For example level 2 on page 0 needs 22500.
                    if (skillLevels[selected + firstSkill] < 9 && midlet.money >= costStep * (skillLevels[selected + firstSkill] + 1))
                        secondaryId = 115;
                    setSoftKeys(17, secondaryId);
                    break;
                }

                case 2:
                    setSoftKeys(17, -1);
                    break;

                case 3:
                    setSoftKeys(17, 117);
                    break;

                case 4:
                    setSoftKeys(17, 92);
                    break;

                default:
                    break;
                }
            break;

        case 13:
        case 45:
        {
            int currentItem = -1;
            int spriteIndex = midlet.itemCount;
            for (int item = 0; item < midlet.menuItems.length; item += 3)
            {
                if ((midlet.sprites[spriteIndex].mode & 0x10) != 0)
                    currentItem = item;
                spriteIndex++;
            }

            if (currentItem != -1)
            {
                int secondaryId = 181;
                if (currentItem == 6)
                    secondaryId = 18;
                setSoftKeys(-1, secondaryId);
            }
            break;
        }

        case 16:
            setSoftKeys(156, 157);
            break;

        case 21:
            setSoftKeys(25, 24);
            break;

        case 17:
        case 18:
        case 22:
        case 44:
        case 56:
        case 61:
        case 65:
        case 71:
        case 74:
        case 91:
        case 92:
            setSoftKeys(84, 83);
            break;

        case 5:
        case 7:
        case 39:
        case 50:
        case 53:
        case 62:
        case 70:
            setSoftKeys(17, 181);
            break;

        case 10:
        {
            int primaryId;
            if (midlet.playMode == 2)
                primaryId = -1;
            else
                primaryId = 17;
            setSoftKeys(primaryId, 181);
            break;
        }

        case 34:
            setSoftKeys(17, 117);
            break;

        case 36:
        case 40:
            setSoftKeys(17, 30);
            break;

        case 28:
        case 29:
        case 30:
        case 32:
        case 35:
        case 43:
            setSoftKeys(17, -1);
            break;

        case 37:
        {
            int tier = midlet.scrollX >> 8;
            // Tier n needs earnings of 40000 * (n + 1)^2 and, past tier 0, the previous tier
            // completed. For example tier 1 needs 160000.
            boolean unlocked = midlet.totalEarnings >= 40000 * (tier + 1) * (tier + 1) && (tier == 0 || midlet.completedFlags[tier - 1] != 0);
            setSoftKeys(17, unlocked ? 181 : -1);
            break;
        }

        case 51:
            setSoftKeys(269, 315);
            break;

        case 41:
        {
            int secondaryId = -1;
            // Offered only when the slot's group of four is marked completed.
            if (midlet.completedFlags[midlet.slotIndex / 4] != 0)
                secondaryId = 181;
            setSoftKeys(17, secondaryId);
            break;
        }

        case 93:
            setSoftKeys(17, 18);
            break;

        default:
            break;
        }
        repaint();
    }

    /**
     * Raises a pressed flag only for a soft key that currently has a label, so blank placeholders
     * do nothing.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == primaryCommand && primaryCommandId != -1)
            primaryPressed = true;
        else if (command == secondaryCommand && secondaryCommandId != -1)
            secondaryPressed = true;
    }

    /**
     * Replaces both soft-key commands; the label comes from the text id, or a blank when the id is
     * -1.
     */
    public final void setSoftKeys(int primaryId, int secondaryId)
    {
        // Returns early when unchanged, so the per-tick calls do not rebuild the commands.
        if (primaryId == primaryCommandId && secondaryId == secondaryCommandId)
            return;
        if (primaryCommand != null)
        {
            removeCommand(primaryCommand);
            primaryCommand = null;
            primaryCommandId = -1;
        }
        if (secondaryCommand != null)
        {
            removeCommand(secondaryCommand);
            secondaryCommand = null;
            secondaryCommandId = -1;
        }
        // Blank placeholder commands keep both soft keys present even without a label.
        if (primaryId != -1)
        {
            primaryCommand = new Command(midlet.getText(primaryId), Command.EXIT, 1);
            addCommand(primaryCommand);
        }
        else
        {
            primaryCommand = new Command(" ", Command.EXIT, 1);
            addCommand(primaryCommand);
        }
        primaryCommandId = primaryId;
        if (secondaryId != -1)
        {
            secondaryCommand = new Command(midlet.getText(secondaryId), Command.OK, 1);
            addCommand(secondaryCommand);
        }
        else
        {
            secondaryCommand = new Command(" ", Command.OK, 1);
            addCommand(secondaryCommand);
        }
        secondaryCommandId = secondaryId;
    }

    /**
     * Maps a key code to the internal 12-entry key-state arrays and records
     * whether it was pressed or released.
     */
    public final void setKeyState(int keyCode, boolean pressed)
    {
        int idx = -1;
        // Digit keys map to indices 0 to 9, # to 10 and * to 11. Other keys map by game action
        // onto the keypad digits: up 2, left 4, fire 5, right 6, down 8. Unmapped keys are
        // ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            idx = keyCode - KEY_NUM0;
        else if (keyCode == KEY_STAR)
            idx = 11;
        else if (keyCode == KEY_POUND)
            idx = 10;
        else
        {
            int gameAction = getGameAction(keyCode);
            if (gameAction == UP)
                idx = 2;
            else if (gameAction == LEFT)
                idx = 4;
            else if (gameAction == RIGHT)
                idx = 6;
            else if (gameAction == DOWN)
                idx = 8;
            else if (gameAction == FIRE)
                idx = 5;
        }
        if (idx != -1)
        {
            // Release sets keyDown, and press sets keyTyped; updateSoftKeys reads both.
            keyDown[idx] = !pressed;
            if (pressed)
                keyTyped[idx] = true;
        }
    }

    /**
     * Both key handlers route through setKeyState.
     */
    public final void keyPressed(int keyCode)
    {
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
    }

    /**
     * Losing visibility pauses the MIDlet.
     */
    public final void hideNotify()
    {
        midlet.pauseApp();
    }
}
