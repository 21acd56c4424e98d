/*
 * Keeps one drawing element on a canvas (freehand stroke, line, shape, text box, arrow, mosaic or
 * magnifier) as a list of vertices plus a SDoodlePaint style, and paints it. Brush kinds are
 * recorded with setPathStartAt, pathRecord and setPathEndAt, and every other kind with rectRecord
 * into exactly three vertices. move, moveHandle and onTouchHandle then edit the element, while
 * draw paints it and drawSelected paints its outline and drag handles. Paints, paths and scratch
 * rects are static and reconfigured on each call, so every element shares them, and a rect
 * returned by a helper lasts only until the next call. Mosaic and magnifier kinds sample the
 * static background bitmap through viewRect, and parceling keeps only id, paint, status and
 * vertices.
 */
package com.velsadex.slib.widget.doodleview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velsadex.slib.graphics.SArrows;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SGeometry;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"unused"})
class SPaintElement implements Parcelable {
    private static final String TAG = "SPaintElement";
    private static final boolean DEBUG = false;

    // Lifecycle status. While STATUS_NEW, the minimum-size tolerances are 0, so an element can
    // grow from nothing as it is dragged out. Any other status stretches undersized elements to
    // the tolerances. Mosaic caches are kept only in STATUS_NORMAL.
    static final int STATUS_NEW = 0;
    static final int STATUS_SELECTED = 1;
    static final int STATUS_NORMAL = 2;

    // Indices into vertices for every non-brush kind. START and END span the element, and
    // onTouchHandle returns these ids. The magnifier also uses ANCHOR as the point whose
    // surroundings the lens shows.
    static final int RECT_VERTEX_ID_START = 0;
    static final int RECT_VERTEX_ID_END = 1;
    static final int RECT_VERTEX_ID_ANCHOR = 2;
    // Vertex count of every non-brush element. Each two-point helper below returns null or false
    // for any other size.
    private static final int RECT_VERTEX_ID_MAX = 3;

    // Brush points closer than this to the previous point are dropped by pathRecord and
    // setPathEndAt.
    private static final float PATH_DISTANCE_TOLERANCE = SScreen.dpToPx(4);
    // Once an element is past STATUS_NEW, getValidLine and getValidRect stretch a shorter line,
    // rect or lens radius to these sizes, and isValid rejects elements below them.
    private static final float LINE_SIZE_TOLERANCE = SScreen.dpToPx(10);
    private static final float RECT_SIZE_TOLERANCE = SScreen.dpToPx(10);
    private static final float MAGNIFIER_SIZE_TOLERANCE = SScreen.dpToPx(20);

    private static final float MAGNIFIER_LINE_SIZE = 2;
    // Radius of the dot drawn at the magnifier's anchor point.
    private static final float MAGNIFIER_ANCHOR_R = SScreen.dpToPx(7.5f);

    // Padding between the text box edge and the text area. getTextBounds removes it and
    // getTextRect adds it back.
    private static final float TEXT_MARGIN = SScreen.dpToPx(8.5f);

    // Side of the square hit area centred on each handle. With 30dp, a touch up to 15dp away along
    // each axis still hits.
    private static final float HANDLE_HOT_ZONE_SIZE = SScreen.dpToPx(30);

    // Caps how many characters drawTextBg measures. The cap also sizes sTxtLineEndArr, and
    // TEXT_LINE_MAX caps the number of wrapped lines.
    private static final int TEXT_CHAR_MAX = 2000;
    private static final int TEXT_LINE_MAX = 100;
    // Next id given out by the no-argument constructor. It is seeded from SConfigsBase and written
    // back after each increment.
    private static int sIdTobe = SConfigsBase.getElementIdSeed();
    // Scratch objects shared by all elements and methods. Their contents only hold until the next
    // call that reuses them.
    private static RectF sRectF = new RectF();
    private static PointF sPointF = new PointF();
    private static Path sPath = new Path();
    // Paints below are shared by every element. The get*Paint helpers load colour and width from
    // the current paintInfo just before each use, so a paint's settings belong to whichever
    // element configured it last.
    private static Paint sLinePaint = new Paint();
    private static Paint sStrokePaint;

    static {
        sLinePaint.setAntiAlias(true);
        sLinePaint.setStyle(Paint.Style.STROKE);
        sLinePaint.setStrokeJoin(Paint.Join.ROUND);
        sLinePaint.setStrokeCap(Paint.Cap.ROUND);

        sStrokePaint = new Paint();
        sStrokePaint.setAntiAlias(true);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private static Paint sFillPaint = new Paint();

    static {
        sFillPaint.setAntiAlias(true);
        sFillPaint.setStyle(Paint.Style.FILL);
    }

    private static Paint sFillStrokePaint = new Paint();

    static {
        sFillStrokePaint.setAntiAlias(true);
        sFillStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        sFillStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sFillStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    // SRC_IN keeps only what lands on pixels already drawn in the layer. Mosaic cells therefore
    // appear only inside the element's shape, which is drawn there first.
    private static Paint sMosaicPaint = new Paint();

    static {
        sMosaicPaint.setAntiAlias(true);
        sMosaicPaint.setStyle(Paint.Style.FILL);
        sMosaicPaint.setColor(Color.WHITE);
        sMosaicPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    // Passed to drawMagnifier as the bitmap paint. SRC_IN clips the magnified image to the oval
    // drawn just before it.
    private static Paint sShapePaint = new Paint();

    static {
        sShapePaint.setAntiAlias(true);
        sShapePaint.setStyle(Paint.Style.FILL);
        sShapePaint.setColor(Color.WHITE);
        sShapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    private static Paint sTextPaint = new Paint();

    static {
        sTextPaint.setAntiAlias(true);
        sTextPaint.setStyle(Paint.Style.FILL);
        sTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    private static Paint sTextStrokePaint = new Paint();

    static {
        sTextStrokePaint.setAntiAlias(true);
        sTextStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sTextPaint.setTextAlign(Paint.Align.LEFT);
        sTextStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        sTextStrokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private static Paint sTextBgPaint = new Paint();

    static {
        sTextBgPaint.setAntiAlias(true);
        sTextBgPaint.setStyle(Paint.Style.FILL);
    }

    // Extra vertical gap between text lines, in pixels. draw sets it from getTextLeading before
    // drawText, and both text helpers add it to the text size to get the line height.
    private static float sTextLeading;
    // Radius of the drag handle dots. setupHandle can change it for all elements.
    private static float sHandleR = SScreen.dpToPx(7.5f);
    private static Paint sHandlePaint = new Paint();

    static {
        sHandlePaint.setAntiAlias(true);
        sHandlePaint.setStyle(Paint.Style.FILL);
        sHandlePaint.setColor(0xFF1296DB);
    }

    private static Paint sHandleStrokePaint = new Paint();

    static {
        sHandleStrokePaint.setAntiAlias(true);
        sHandleStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sHandleStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        sHandleStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        sHandleStrokePaint.setColor(Color.WHITE);
        sHandleStrokePaint.setStrokeWidth(SScreen.dpToPx(2f));
    }

    // Draws selection outlines, the outline of a plain text box while it is new, and the outline
    // of a mosaic rect or circle that is not yet normal.
    private static Paint sHandleLinePaint = new Paint();

    static {
        sHandleLinePaint.setAntiAlias(true);
        sHandleLinePaint.setStyle(Paint.Style.STROKE);
        sHandleLinePaint.setStrokeJoin(Paint.Join.ROUND);
        sHandleLinePaint.setStrokeCap(Paint.Cap.ROUND);
        sHandleLinePaint.setColor(0xFF1296DB);
        sHandleLinePaint.setStrokeWidth(SScreen.dpToPx(1f));
    }

    // Result holder for getValidLine and getValidRect. Callers must finish with it before calling
    // either again, and drawTextBg may overwrite it through getTextRect.
    private static RectF sValidRect = new RectF();
    // Offscreen canvas and rects reused by drawMagnifier, which retargets the canvas to a new
    // bitmap on each call.
    private static Canvas sMagCanvas = new Canvas();
    private static RectF sMagOvalRect = new RectF();
    private static Rect sMagSrcRect = new Rect();
    private static Rect sMagDstRect = new Rect();
    // Offscreen canvas and path reused by generateMosaicBitmap to paint into mMosaicBitmap.
    private static Canvas sMosCanvas = new Canvas();
    private static Path sMosPath = new Path();
    // Receives the measured width of the run that breakText fits.
    private static float[] sTxtRealW = new float[1];
    // End offsets of wrapped text lines, filled by drawTextBg. It is sized by the character cap,
    // so it has room for more entries than TEXT_LINE_MAX allows.
    private static int[] sTxtLineEndArr = new int[TEXT_CHAR_MAX];
    private static RectF sTxtBounds = new RectF();
    // Image sampled by mosaic and magnifier elements, shared by all of them. viewRect is where
    // that image sits in view coordinates. Both must be set before those kinds can draw.
    static Bitmap background;
    static RectF viewRect;
    int id;
    SDoodlePaint paintInfo;
    int status;
    // For brush kinds, a polyline of recorded points. For every other kind, exactly three points
    // indexed by the RECT_VERTEX_ID constants.
    List<PointF> vertices;
    // Inner text area computed by the last draw of a text element.
    private RectF mRectTextBounds = new RectF();
    private PointF mArrowPointStart = new PointF();
    private PointF mArrowPointEnd = new PointF();
    private Paint mArrowSelPaint = new Paint();
    // Three paint slots passed to SArrows.drawArrow, filled in draw. Slot 2 stays null unless the
    // selection outline is wanted.
    private Paint[] mArrowPaints = new Paint[3];
    // Per-element copies used in overlay mode, so overriding colour and width never changes the
    // shared static paints.
    private Paint mSelPaint = new Paint();
    private Paint mSelFillPaint = new Paint();
    private Paint mSelTextPaint = new Paint();
    // Cached mosaic image of this element, in the element's local coordinates. It is built only
    // while null, so callers set it to null to force a rebuild.
    private Bitmap mMosaicBitmap;
    // Maps a view coordinate to a background pixel colour for the mosaic cells. A point left of or
    // above viewRect is pulled to its edge. getBmpColor yields black for anything still outside
    // the bitmap.
    private SCanvas.ColorByCenterCallback mColorCallback = new SCanvas.ColorByCenterCallback() {
        @Override
        public int getColor(int x, int y) {
            // One scale taken from the widths is used for both axes. With a background 2000 wide
            // and viewRect 1000 wide starting at left 100, the ratio is 2, so x = 350 maps to
            // bitmap x (350 - 100) * 2 = 500.
            float ratio = background.getWidth() / viewRect.width();
            if (x < viewRect.left) {
                x = (int)viewRect.left;
            }
            if (y < viewRect.top) {
                y = (int)viewRect.top;
            }
            int bx = (int) ((int) (x - viewRect.left) * ratio);
            int by = (int) ((int) (y - viewRect.top) * ratio);
            return getBmpColor(background, bx, by);
        }
    };

    // Uses the current seed as the id, then advances the seed and wraps it to 0 at 65535, so ids
    // run from 0 to 65534. For example, seed 65534 gives this element 65534 and the next element
    // 0.
    SPaintElement() {
        this(sIdTobe);
        sIdTobe++;
        if (sIdTobe >= 65535) {
            sIdTobe = 0;
        }
        SConfigsBase.setElementIdSeed(sIdTobe);
    }

    // Starts an element in STATUS_NEW with no vertices and a fresh paint carrying the same id.
    SPaintElement(int elementId) {
        id = elementId;
        paintInfo = new SDoodlePaint(elementId);
        Log.i(TAG, "SPaintElement new " + elementId);
        status = STATUS_NEW;
        vertices = new ArrayList<>();
        mMosaicBitmap = null;
    }

    // Allocates a new id, then styles the element from a clone of paint rather than the caller's
    // object, and stamps the new id onto that clone.
    SPaintElement(SDoodlePaint paint) {
        this();
        paintInfo = paint.clone();
        paintInfo.id = id;
    }

    // Copies style, status, vertices, mosaic cache and text bounds, but not the id. The new list
    // holds the same PointF objects as src, so moving the vertices of one element in place also
    // moves the other's. The mosaic bitmap is duplicated as a mutable ARGB_8888 copy.
    @SuppressWarnings("all")
    static void copy(SPaintElement dst, SPaintElement src) {
        if (dst == null || src == null) return;

        dst.paintInfo = src.paintInfo.clone();
        dst.status = src.status;
        dst.vertices = new ArrayList<>(src.vertices);
        dst.mMosaicBitmap = null;
        if (src.mMosaicBitmap != null) {
            dst.mMosaicBitmap = src.mMosaicBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (src.mRectTextBounds != null) {
            dst.mRectTextBounds = new RectF(src.mRectTextBounds);
        } else {
            dst.mRectTextBounds = new RectF();
        }
    }

    // Draws the white stroke ring first and the filled dot over it on the same rect. Only the
    // outer half of the stroke shows, as a border around the dot.
    private void drawHandle(Canvas canvas, float x, float y) {
        sRectF.set(x - sHandleR, y - sHandleR, x + sHandleR, y + sHandleR);
        canvas.drawOval(sRectF, sHandleStrokePaint);
        canvas.drawOval(sRectF, sHandlePaint);
    }

    // Shows the region of bmp around view point (cx, cy), enlarged mult times, inside dstOvalRect.
    // The view point is mapped into bitmap pixels and a source area is cut whose size, scaled by
    // m, fills the oval. That area is cropped to the bitmap, composited inside an oval mask
    // offscreen, and the result is drawn at the oval's top-left.
    private static void drawMagnifier(Canvas canvas, RectF dstOvalRect, Bitmap bmp,
                                          RectF containerRectF, float cx, float cy, float mult,
                                          Paint br, Paint bm) {
        // mult of 1 or less would not enlarge anything. An empty container would make the scale
        // below a division by zero width.
        if (canvas == null || mult <= 1.0f || dstOvalRect == null || bmp == null ||
                containerRectF == null || containerRectF.isEmpty()) return;

        float bimpAxisScale = bmp.getWidth() / containerRectF.width();

        float anchorX = (cx - (float) containerRectF.left) * bimpAxisScale;
        float anchorY = (cy - (float) containerRectF.top) * bimpAxisScale;

        // Turns the view zoom into a bitmap-to-screen factor. With bmp 2000 wide in a container
        // 1000 wide, the scale is 2. mult 2 then gives m = 1: a 200 px oval shows 200 bitmap
        // pixels, which is 100 view pixels, at twice their size.
        float m = mult / bimpAxisScale;

        int dstWidth = (int) (dstOvalRect.width() + 0.5f);
        int dstHeight = (int) (dstOvalRect.height() + 0.5f);
        float ovalWidth = dstWidth;
        float ovalHeight = dstHeight;
        int srcWidth = (int) (ovalWidth / m + 0.5f);
        int srcHeight = (int) (ovalHeight / m + 0.5f);

        // Source area is centered on the anchor, using the unrounded source size
        int srcLeft = (int) (anchorX - ovalWidth / m / 2.0f + 0.5f);
        int srcTop = (int) (anchorY - ovalHeight / m / 2.0f + 0.5f);
        int dstLeft = 0;
        int dstTop = 0;
        // Crops a source that starts left of the bitmap and shifts the drawn part right by the
        // cropped amount. With srcLeft = -20, srcWidth 100 and m 2, the width becomes 80, dstWidth
        // 160 and dstLeft 40, so the uncovered strip stays transparent.
        if (srcLeft < 0) {
            srcWidth += srcLeft;
            dstWidth = (int) (srcWidth * m + 0.5f);
            dstLeft = (int) (-srcLeft * m + 0.5f);
            srcLeft = 0;
        }
        // Past the right or bottom edge, only the size shrinks. The destination offset stays, so
        // the image keeps its place and the far side stays empty.
        if (srcLeft + srcWidth > bmp.getWidth()) {
            srcWidth = bmp.getWidth() - srcLeft;
            dstWidth = (int) (srcWidth * m + 0.5f);
        }
        if (srcTop < 0) {
            srcHeight += srcTop;
            dstHeight = (int) (srcHeight * m + 0.5f);
            dstTop = (int) (-srcTop * m + 0.5f);
            srcTop = 0;
        }
        if (srcTop + srcHeight > bmp.getHeight()) {
            srcHeight = bmp.getHeight() - srcTop;
            dstHeight = (int) (srcHeight * m + 0.5f);
        }

        // The oval in the magnifier bitmap's own coordinates, where the output bitmap starts at
        // 0,0.
        sMagOvalRect.set(0, 0, ovalWidth, ovalHeight);

        Bitmap subBitmap = null;
        // If the anchor lies entirely outside the bitmap, the cropped size is zero or negative and
        // no sub-bitmap is cut. The branch below then fills the whole oval with bm instead.
        if (srcWidth > 0 && srcHeight > 0) {
            subBitmap = Bitmap.createBitmap(bmp, srcLeft, srcTop, srcWidth, srcHeight, null, false);
        }

        Bitmap magnifierBitmap = Bitmap.createBitmap((int) (dstOvalRect.width() + 0.5f),
                (int) (dstOvalRect.height() + 0.5f),
                Bitmap.Config.ARGB_8888);
        sMagCanvas.setBitmap(magnifierBitmap);
        // The layer isolates the mask. SRC_IN then composites only against the oval drawn with br,
        // not against anything else on the canvas.
        int count = sMagCanvas.saveLayer(0, 0, ovalWidth, ovalHeight, null, Canvas.ALL_SAVE_FLAG);
        sMagCanvas.drawOval(sMagOvalRect, br);

        if (subBitmap != null) {
            sMagDstRect.set(dstLeft, dstTop, dstLeft + dstWidth, dstTop + dstHeight);
            sMagSrcRect.set(0, 0, subBitmap.getWidth(), subBitmap.getHeight());
            // Scales the cropped source into dstWidth by dstHeight at the shifted offset. bm's
            // SRC_IN keeps only the pixels inside the oval.
            sMagCanvas.drawBitmap(subBitmap, sMagSrcRect, sMagDstRect, bm);
        } else {
            sMagCanvas.drawRect(sMagOvalRect, bm);
        }

        // Restoring flattens the masked layer into magnifierBitmap before it is drawn onto the
        // target canvas.
        sMagCanvas.restoreToCount(count);
        sMagCanvas.save();

        canvas.drawBitmap(magnifierBitmap, dstOvalRect.left, dstOvalRect.top, br);
    }

    // Draws text line by line. Each line runs from the previous end offset to the next one in
    // brokenLines, with offsets past the text end clamped. The baseline of line i is top + (i + 1)
    // * height - leading, where height is text size plus leading.
    private static void drawText(Canvas canvas, String text, int[] brokenLines, RectF rectTxtBounds,
                                 Paint textPaint, Paint textStrokePaint) {
        if (canvas == null || text.isEmpty() || brokenLines == null || rectTxtBounds == null || textPaint == null) {
            return;
        }

        // With text size 40, leading 10 and top 100, the baselines fall at 140, 190 and 240.
        float height = textPaint.getTextSize() + sTextLeading;
        float vAddr = rectTxtBounds.top;
        int start = 0;
        for (int i = 0; i < brokenLines.length; i++) {
            int end = brokenLines[i];
            if (end > text.length()) {
                end = text.length();
            }
            // Stops at the first line whose baseline would pass the box bottom, so extra lines are
            // cut off rather than drawn outside.
            if ((vAddr + (i + 1) * height - sTextLeading) > rectTxtBounds.bottom) {
                break;
            }
            // The outline pass goes first so the fill is drawn on top of it.
            if (textStrokePaint != null) {
                canvas.drawText(text, start, end, rectTxtBounds.left, vAddr + (i + 1) * height - sTextLeading, textStrokePaint);
            }
            canvas.drawText(text, start, end, rectTxtBounds.left, vAddr + (i + 1) * height - sTextLeading, textPaint);
            start = end;
        }
    }

    // Wraps the text to the width of the inner box and records each wrapped line's end offset. In
    // STATUS_NORMAL it then shrinks rectText to the text, draws the optional rounded background,
    // and returns the offsets for drawText. Empty text returns an empty array and leaves the box
    // as given.
    private static int[] drawTextBg(Canvas canvas, String text, RectF rectText, boolean textLarge,
                                   Paint textPaint, Paint textBgPaint) {
        if (canvas == null || rectText == null || textPaint == null) {
            return null;
        }

        float height = textPaint.getTextSize() + sTextLeading;
        getTextBounds(sTxtBounds, rectText);
        int fakeLines = 0;
        if (!text.isEmpty()) {
            // chars is the offset of the current source line within text, and each separator
            // counts as one character. Example "ab\ncd" with room for both: entries become 2,
            // bumped to 3, then 3 + 2 = 5, bumped to 6, giving [3, 6]. drawText later clamps 6 to
            // 5.
            String[] lines = text.split("[\r\n]");
            int chars = 0;
            float maxTxtW = 0;
            // A run measuring within 0.001 px of the inner width still counts as fitting.
            float rectTxtW = sTxtBounds.width() + 0.001f;
            for (String s : lines) {
                int charCount = s.length();
                // A blank source line still gets an entry, so it takes up a line of height.
                if (charCount == 0) {
                    sTxtLineEndArr[fakeLines++] = chars;
                } else {
                    // Stops measuring at TEXT_CHAR_MAX characters overall. Once chars reaches the
                    // cap, charCount is zero or below and the loop below does not run.
                    if (chars + charCount > TEXT_CHAR_MAX) {
                        charCount = TEXT_CHAR_MAX - chars;
                    }
                    int count = 0;
                    while (count < charCount) {
                        // Fits as many characters as the width allows, starting at count. A result
                        // of 0 means not even one glyph fits, so the loop ends instead of
                        // spinning.
                        int measureChars = textPaint.breakText(s, count, charCount, true, rectTxtW, sTxtRealW);
                        if (measureChars == 0) {
                            break;
                        }
                        count += measureChars;
                        sTxtLineEndArr[fakeLines++] = chars + count;
                        if (maxTxtW < sTxtRealW[0]) {
                            maxTxtW = sTxtRealW[0];
                        }
                        // Ends wrapping once the line count exceeds TEXT_LINE_MAX, which leaves at
                        // most 101 entries.
                        if (fakeLines > TEXT_LINE_MAX) {
                            break;
                        }
                    }
                }
                if (fakeLines > TEXT_LINE_MAX) {
                    break;
                }
                // Extends the last entry over the separator, so the next line is drawn starting
                // after it.
                if (fakeLines > 0) {
                    sTxtLineEndArr[fakeLines - 1]++;
                }
                chars += (charCount + 1);
            }

            // textLarge is false only in STATUS_NORMAL. Only then does the box shrink to the
            // widest line and the line count, written back into rectText with the margins. For
            // example, a widest line of 120 and 3 lines of height 50 give an inner 120 x 150.
            if (!textLarge) {
                sTxtBounds.right = sTxtBounds.left + maxTxtW;
                sTxtBounds.bottom = sTxtBounds.top + fakeLines * height;

                getTextRect(rectText, sTxtBounds);
            }
        }
        // The background follows sTxtBounds, so it matches the shrunk box when one was computed.
        if (textBgPaint != null) {
            sPath.reset();
            float r = SScreen.dpToPx(7.5f);
            getTextRect(sRectF, sTxtBounds);
            sPath.addRoundRect(sRectF, r, r, Path.Direction.CW);
            canvas.drawPath(sPath, textBgPaint);
        }
        // Returns a copy because the static array is overwritten by the next text element.
        return Arrays.copyOf(sTxtLineEndArr, fakeLines);
    }

    // Builds the cached mosaic once per null cache. First it paints the element's shape into a
    // layer, the stroked path shifted into local coordinates for brush kind, or a filled oval or
    // rect filling the bitmap. Then it paints mosaic cells with SRC_IN so they only land inside
    // that shape. rect.left and rect.top are passed as the origin, so cell colours come from the
    // matching view coordinates via the callback.
    private void generateMosaicBitmap(RectF rect, Path path, SCanvas.ColorByCenterCallback callback) {
        int width = (int) (rect.width() + 0.5f);
        int height = (int) (rect.height() + 0.5f);
        // A rect that rounds to zero or negative size leaves the cache null, and draw then skips
        // drawing it.
        if (mMosaicBitmap != null || width <= 0 || height <= 0) return;
        Log.i(TAG, "generateMosaicBitmap " + width + "," + height);
        mMosaicBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sMosCanvas.setBitmap(mMosaicBitmap);
        RectF outRectF = new RectF(0, 0, width, height);
        int count = sMosCanvas.saveLayer(outRectF, null, Canvas.ALL_SAVE_FLAG);
        if (paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH)) {
            sMosPath.set(path);
            sMosPath.offset(-rect.left, -rect.top);
            sMosCanvas.drawPath(sMosPath, getLinePaint());
        } else if (paintInfo.is(SDoodlePaint.PainterType.MOSAIC_CIRCLE)) {
            sMosCanvas.drawOval(outRectF, getFillPaint());
        } else {
            sMosCanvas.drawRect(outRectF, getFillPaint());
        }
        // Mosaic unit 1 is the honeycomb pattern, otherwise squares
        if (paintInfo.mosaicUnit == 1) {
            SCanvas.drawHoneycomb(sMosCanvas, outRectF, false, rect.left, rect.top, SScreen.dpToPx(paintInfo.mosaicSize), 0, sMosaicPaint, callback);
        } else {
            SCanvas.drawSquareMatrix(sMosCanvas, outRectF, rect.left, rect.top, SScreen.dpToPx(paintInfo.mosaicSize), 0, sMosaicPaint, callback);
        }

        sMosCanvas.restoreToCount(count);
        sMosCanvas.save();
    }

    // Coordinates outside the bitmap, or a null bitmap, give black instead of throwing.
    private static int getBmpColor(Bitmap bmp, int x, int y) {
        if (bmp == null || x < 0 || x >= bmp.getWidth() || y < 0 || y >= bmp.getHeight()) {
            return Color.BLACK;
        }
        return bmp.getPixel(x, y);
    }

    private Paint getFillPaint() {
        sFillPaint.setColor(paintInfo.color);
        return sFillPaint;
    }

    // FILL_AND_STROKE centres the stroke on the shape edge, so doubling stroke makes it reach
    // exactly stroke beyond the fill.
    private Paint getFillStrokePaint() {
        sFillStrokePaint.setColor(paintInfo.strokeColor);
        sFillStrokePaint.setStrokeWidth(SScreen.dpToPx(paintInfo.stroke * 2));
        return sFillStrokePaint;
    }

    private Paint getLinePaint() {
        sLinePaint.setColor(paintInfo.color);
        sLinePaint.setStrokeWidth(SScreen.dpToPx(paintInfo.size));
        return sLinePaint;
    }

    // Drawn under a line of width size, this is wider by 2 * stroke. With size 4 and stroke 2 it
    // is 8 dp, leaving a 2 dp border on each side.
    private Paint getStrokePaint() {
        sStrokePaint.setColor(paintInfo.strokeColor);
        sStrokePaint.setStrokeWidth(SScreen.dpToPx(paintInfo.size + 2 * paintInfo.stroke));
        return sStrokePaint;
    }

    private Paint getTextBgPaint(int color) {
        sTextBgPaint.setColor(color);
        return sTextBgPaint;
    }

    // Shrinks the outer text box by TEXT_MARGIN on every side to get the area text is laid out in.
    // getTextRect does the inverse.
    private static void getTextBounds(RectF bounds, RectF afterTxtRect) {
        bounds.set(afterTxtRect.left + TEXT_MARGIN, afterTxtRect.top + TEXT_MARGIN,
                afterTxtRect.right - TEXT_MARGIN, afterTxtRect.bottom - TEXT_MARGIN);
    }

    // Picks a line gap in dp from a table of text size steps and converts it to pixels. A size of
    // 20 gives 4 dp. Sizes under 12 or over 50 get 0.
    private static float getTextLeading(float textSize) {
        float leading = 0;
        if (textSize >= 12 && textSize < 18) {
            leading = 3;
        } else if (textSize >= 18 && textSize < 22) {
            leading = 4;
        } else if (textSize >= 22 && textSize < 26) {
            leading = 5;
        } else if (textSize >= 26 && textSize < 30) {
            leading = 5;
        } else if (textSize >= 30 && textSize < 34) {
            leading = 6;
        } else if (textSize >= 34 && textSize < 38) {
            leading = 7;
        } else if (textSize >= 38 && textSize < 42) {
            leading = 7;
        } else if (textSize >= 42 && textSize < 46) {
            leading = 8;
        } else if (textSize >= 46 && textSize <= 50) {
            leading = 10;
        }
        return SScreen.dpToPx(leading);
    }

    private Paint getTextPaint() {
        sTextPaint.setTextSize(SScreen.dpToPx(paintInfo.size));
        sTextPaint.setColor(paintInfo.color);
        sTextPaint.setTypeface(Typeface.SANS_SERIF);
        return sTextPaint;
    }

    private static void getTextRect(RectF rect, RectF afterTxtRect) {
        rect.set(afterTxtRect.left - TEXT_MARGIN, afterTxtRect.top - TEXT_MARGIN,
                afterTxtRect.right + TEXT_MARGIN, afterTxtRect.bottom + TEXT_MARGIN);
    }

    private Paint getTextStrokePaint() {
        sTextStrokePaint.setColor(paintInfo.strokeColor);
        sTextStrokePaint.setTextSize(SScreen.dpToPx(paintInfo.size));
        sTextStrokePaint.setStrokeWidth(SScreen.dpToPx(paintInfo.stroke));
        sTextStrokePaint.setTypeface(Typeface.SANS_SERIF);
        return sTextStrokePaint;
    }

    // Returns START and END as the line's endpoints in left/top and right/bottom, not as a sorted
    // rect. A negative tolerance, or a line longer than tolerance, is returned as is. With
    // tolerance 0, a zero-length line gives null. Otherwise END is moved diagonally to tolerance
    // on both axes from START, so start (0,0) and end (3,1) with tolerance 10 give end (10,10).
    private static RectF getValidLine(List<PointF> points, float tolerance) {
        if (points.size() != RECT_VERTEX_ID_MAX) return null;
        float left = points.get(RECT_VERTEX_ID_START).x;
        float top = points.get(RECT_VERTEX_ID_START).y;
        float right = points.get(RECT_VERTEX_ID_END).x;
        float bottom = points.get(RECT_VERTEX_ID_END).y;

        if (tolerance < 0 || isValidLine(points, tolerance)) {
            sValidRect.left = left;
            sValidRect.top = top;
            sValidRect.right = right;
            sValidRect.bottom = bottom;
            return sValidRect;
        }

        if (tolerance <= 0) {
            return null;
        }

        sValidRect.left = left;
        sValidRect.top = top;
        sValidRect.right = right > left ? left + tolerance : left - tolerance;
        sValidRect.bottom = bottom > top ? top + tolerance : top - tolerance;
        return sValidRect;
    }

    // Sorts the two corners into a proper rect and returns it if both sides exceed the minimums.
    // If not, a zero or negative minimum gives null. Otherwise each short side is grown from left
    // or top: corners (50,80) and (20,85) with minimum 40 give 20..60 by 80..120.
    private static RectF getValidRect(List<PointF> points, float leastW, float leastH) {
        if (points.size() != RECT_VERTEX_ID_MAX) return null;
        float left = points.get(RECT_VERTEX_ID_START).x;
        float top = points.get(RECT_VERTEX_ID_START).y;
        float right = points.get(RECT_VERTEX_ID_END).x;
        float bottom = points.get(RECT_VERTEX_ID_END).y;
        if (left > right) {
            float temp = left;
            left = right;
            right = temp;
        }
        if (top > bottom) {
            float temp = top;
            top = bottom;
            bottom = temp;
        }
        if (right - left > leastW && bottom - top > leastH) {
            sValidRect.left = left;
            sValidRect.top = top;
            sValidRect.right = right;
            sValidRect.bottom = bottom;
            return sValidRect;
        }

        if (leastW <= 0 || leastH <= 0) {
            return null;
        }

        sValidRect.left = left;
        sValidRect.top = top;
        sValidRect.right = right - left > leastW ? right : left + leastW;
        sValidRect.bottom = bottom - top > leastH ? bottom : top + leastH;
        return sValidRect;
    }

    // Strictly longer than tolerance, so a line of exactly tolerance length fails.
    private static boolean isValidLine(List<PointF> points, float tolerance) {
        if (points.size() != RECT_VERTEX_ID_MAX) return false;
        return SGeometry.distance(points.get(RECT_VERTEX_ID_START),
                points.get(RECT_VERTEX_ID_END)) > tolerance;
    }

    // Applies the same test as getValidRect without stretching. Both sides must be strictly larger
    // than the minimums.
    private static boolean isValidRect(List<PointF> points, float leastW, float leastH) {
        if (points.size() != RECT_VERTEX_ID_MAX) return false;
        float left = points.get(RECT_VERTEX_ID_START).x;
        float top = points.get(RECT_VERTEX_ID_START).y;
        float right = points.get(RECT_VERTEX_ID_END).x;
        float bottom = points.get(RECT_VERTEX_ID_END).y;
        if (left > right) {
            float temp = left;
            left = right;
            right = temp;
        }
        if (top > bottom) {
            float temp = top;
            top = bottom;
            bottom = temp;
        }
        return right - left > leastW && bottom - top > leastH;
    }

    // Sizes are in dp and apply to every element, since the handle paints are static. A radius of
    // 0 or less ignores the whole call, colours included.
    static void setupHandle(float r, int handleColor,
                            float strokeSize, int strokeColor,
                            int lineColor, float lineSize) {
        if (r <= 0) return;
        sHandleR = SScreen.dpToPx(r);
        sHandlePaint.setColor(handleColor);
        sHandleStrokePaint.setColor(strokeColor);
        sHandleStrokePaint.setStrokeWidth(SScreen.dpToPx(strokeSize));
        sHandleLinePaint.setColor(lineColor);
        sHandleLinePaint.setStrokeWidth(SScreen.dpToPx(lineSize));
    }

    // Returns the element to STATUS_NEW with no vertices, text, mosaic cache or text bounds. The
    // id and other paint settings stay.
    void clear() {
        vertices.clear();
        status = STATUS_NEW;
        paintInfo.text = "";
        mMosaicBitmap = null;
        mRectTextBounds.setEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * Draws the element. When overlaySelectedPaint is given, the element is drawn
     * with its color and stroke width instead of the element's own paint.
     */
    void draw(Canvas canvas, Paint overlaySelectedPaint, boolean screenShotMode) {
        // Paints are fetched up front, which reconfigures the shared stroke and fill-and-stroke
        // paints from this element.
        if (canvas == null || vertices.isEmpty()) return;

        Paint strokePaint = getStrokePaint(), fillPaint, selFillPaint;
        float strokeSize = 0f;
        Paint strokeFillPaint = getFillStrokePaint();
        Path drawPath;

        // In overlay mode strokeSize stays 0, so no outline passes are drawn and the element shows
        // as a silhouette.
        if (overlaySelectedPaint != null) {
            mSelPaint.set(getLinePaint());
            mSelPaint.setStrokeWidth(overlaySelectedPaint.getStrokeWidth());
            mSelPaint.setColor(overlaySelectedPaint.getColor());
            fillPaint = mSelPaint;

            mSelFillPaint.set(getFillStrokePaint());
            mSelFillPaint.setStrokeWidth(overlaySelectedPaint.getStrokeWidth());
            mSelFillPaint.setColor(overlaySelectedPaint.getColor());
            selFillPaint = mSelFillPaint;
        } else {
            // fillPaint is the stroke-style line paint, so RECT, ROUND_RECT and CIRCLE draw
            // outlines only, while the FILL_ kinds use selFillPaint.
            fillPaint = getLinePaint();
            selFillPaint = getFillPaint();
            strokeSize = paintInfo.stroke;
        }

        // New elements are drawn at their raw size. Selected and normal ones are stretched to
        // RECT_SIZE_TOLERANCE.
        float tolerance = status == STATUS_NEW ? 0 : RECT_SIZE_TOLERANCE;
        if (paintInfo.is(SDoodlePaint.PainterType.BRUSH)) {
            if ((drawPath = SCanvas.getDoodlePath(vertices)) == null) return;
            // The outline paint is wider than the line and drawn first, so it shows as a border
            // around it.
            if (strokeSize > 0) {
                canvas.drawPath(drawPath, strokePaint);
            }
            canvas.drawPath(drawPath, fillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.LINE)) {
            RectF valueRect = getValidLine(vertices, status == STATUS_NEW ? 0 : LINE_SIZE_TOLERANCE);
            if (valueRect == null) return;
            if (strokeSize > 0) {
                canvas.drawLine(valueRect.left, valueRect.top, valueRect.right, valueRect.bottom, strokePaint);
            }
            canvas.drawLine(valueRect.left, valueRect.top, valueRect.right, valueRect.bottom, fillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.RECT)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            if (strokeSize > 0) {
                canvas.drawRect(valueRect, strokePaint);
            }
            canvas.drawRect(valueRect, fillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.ROUND_RECT)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sPath.reset();
            float roundR = SScreen.dpToPx(paintInfo.radius);
            sRectF.set(valueRect);
            sPath.addRoundRect(sRectF, roundR, roundR, Path.Direction.CW);
            if (strokeSize > 0) {
                canvas.drawPath(sPath, strokePaint);
            }
            canvas.drawPath(sPath, fillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.CIRCLE)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sRectF.set(valueRect);
            if (strokeSize > 0) {
                canvas.drawOval(sRectF, strokePaint);
            }
            canvas.drawOval(sRectF, fillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.TEXT)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_GB)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_WB)) {
            // Outside STATUS_NEW the box must fit at least one line of text size plus both
            // margins.
            final float minTextSize = SScreen.dpToPx(paintInfo.size);
            final float leastRectSize = status == SPaintElement.STATUS_NEW ? 0 :
                    minTextSize + TEXT_MARGIN * 2;
            RectF rectTxt = getValidRect(vertices, leastRectSize, leastRectSize);
            if (rectTxt == null) return;
            Paint textFillPaint = getTextPaint();
            Paint textStrokePaint = getTextStrokePaint();
            // In overlay mode the whole box is painted with the overlay fill. Otherwise the
            // background depends on the text kind and status below.
            Paint textBgPaint = selFillPaint;
            Paint outlinePaint = null;
            if (overlaySelectedPaint != null) {
                // This copy only serves drawTextBg for measuring, since the glyphs are not drawn
                // in overlay mode.
                mSelTextPaint.set(getTextPaint());
                mSelTextPaint.setColor(selFillPaint.getColor());
                textFillPaint = mSelTextPaint;
            } else {
                if (paintInfo.is(SDoodlePaint.PainterType.TEXT_GB)) {
                    textBgPaint = getTextBgPaint(0x80000000);
                } else if (paintInfo.is(SDoodlePaint.PainterType.TEXT_WB)) {
                    textBgPaint = getTextBgPaint(0x80ffffff);
                } else if (status == STATUS_NEW) {
                    textBgPaint = sHandleLinePaint;
                } else {
                    textBgPaint = null;
                }
                outlinePaint = textStrokePaint;
            }
            // rectTxt is sValidRect, which drawTextBg may shrink to the text in STATUS_NORMAL.
            int[] brokenLines = drawTextBg(canvas, paintInfo.text, rectTxt, status != STATUS_NORMAL, textFillPaint, textBgPaint);

            // Writes the drawn box back into the stored corners, so later edits and hit tests
            // match it. The corner START was dragged from is kept: a START right of END takes the
            // right edge.
            PointF startPoint = vertices.get(0);
            PointF endPoint = vertices.get(1);
            if (startPoint.x > endPoint.x) {
                startPoint.x = rectTxt.right;
                endPoint.x = rectTxt.left;
            } else {
                startPoint.x = rectTxt.left;
                endPoint.x = rectTxt.right;
            }
            if (startPoint.y > endPoint.y) {
                startPoint.y = rectTxt.bottom;
                endPoint.y = rectTxt.top;
            } else {
                startPoint.y = rectTxt.top;
                endPoint.y = rectTxt.bottom;
            }

            // Glyphs are drawn only without an overlay, with leading derived from the text size in
            // dp.
            if (overlaySelectedPaint == null) {
                getTextBounds(sRectF, rectTxt);
                Log.i(TAG, "width: " + sRectF.width() + "," + startPoint.x + "," + endPoint.x);
                sTextLeading = getTextLeading(paintInfo.size);
                drawText(canvas, paintInfo.text, brokenLines, sRectF, textFillPaint, outlinePaint);
            }
            // Refreshed on every draw, so getTextBounds reflects the last drawn box.
            getTextBounds(mRectTextBounds, rectTxt);
        } else if (paintInfo.is(SDoodlePaint.PainterType.ARROW_CHIC)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THICK)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THIN)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_PIN)) {
            if (vertices.size() == RECT_VERTEX_ID_MAX) {
                float tolerance2 = status == STATUS_NEW ? 0 : LINE_SIZE_TOLERANCE;
                RectF valueRect = getValidLine(vertices, tolerance2);
                if (valueRect == null) return;
                // Without an overlay, slot 1 becomes the fill-and-stroke outline paint, or null
                // when the element has no stroke. With an overlay, slot 1 keeps the overlay line
                // paint.
                if (overlaySelectedPaint == null) {
                    if (strokeSize <= 0) {
                        strokeFillPaint = null;
                    }
                    fillPaint = strokeFillPaint;
                }
                // Arrow paints: fill, stroke, selection outline
                mArrowPaints[0] = selFillPaint;
                mArrowPaints[1] = fillPaint;
                mArrowPaints[2] = null;
                // The selection outline is left out of screenshots and drawn only while the
                // element is selected.
                if (!screenShotMode && status == STATUS_SELECTED) {
                    mArrowSelPaint.set(sHandleLinePaint);
                    mArrowSelPaint.setStrokeWidth(SScreen.dpToPx(strokeSize * 2 + 1.5f));
                    mArrowPaints[2] = mArrowSelPaint;
                }

                mArrowPointStart.set(valueRect.left, valueRect.top);
                mArrowPointEnd.set(valueRect.right, valueRect.bottom);
                SArrows.drawArrow(canvas, paintInfo.getArrowId(), mArrowPointStart, mArrowPointEnd,
                        paintInfo.size, mArrowPaints);
            }
        } else if (paintInfo.is(SDoodlePaint.PainterType.FILL_RECT)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            // The outline paint's doubled width makes it reach stroke beyond the shape, and the
            // fill is drawn over its inner half.
            if (strokeSize > 0) {
                canvas.drawRect(valueRect, strokeFillPaint);
            }
            canvas.drawRect(valueRect, selFillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.FILL_ROUND_RECT)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sPath.reset();
            float roundR = SScreen.dpToPx(paintInfo.radius);
            sRectF.set(valueRect);
            sPath.addRoundRect(sRectF, roundR, roundR, Path.Direction.CW);
            if (strokeSize > 0) {
                canvas.drawPath(sPath, strokeFillPaint);
            }
            canvas.drawPath(sPath, selFillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.FILL_CIRCLE)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sRectF.set(valueRect);
            if (strokeSize > 0) {
                canvas.drawOval(sRectF, strokeFillPaint);
            }
            canvas.drawOval(sRectF, selFillPaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH)) {
            // Needs a background to sample. Without one the brush mosaic is not drawn.
            if ((drawPath = SCanvas.getDoodlePath(vertices)) == null ||
                    background == null) return;

            if (overlaySelectedPaint == null) {
                // The path bounds are grown by the brush width so the whole stroke fits, then
                // clamped to viewRect so the cache never extends past the displayed image.
                drawPath.computeBounds(sRectF, false);
                float mosaicSize = SScreen.dpToPx(paintInfo.size);
                sRectF.left -= mosaicSize;
                sRectF.top -= mosaicSize;
                sRectF.right += mosaicSize;
                sRectF.bottom += mosaicSize;
                if (sRectF.left < viewRect.left) sRectF.left = viewRect.left;
                if (sRectF.right > viewRect.right) sRectF.right = viewRect.right;
                if (sRectF.top < viewRect.top) sRectF.top = viewRect.top;
                if (sRectF.bottom > viewRect.bottom) sRectF.bottom = viewRect.bottom;
                // Outside STATUS_NORMAL the cache is dropped and rebuilt on every draw, so it
                // follows the edits. Once normal, the cached bitmap is reused.
                if (status != STATUS_NORMAL) {
                    mMosaicBitmap = null;
                }
                generateMosaicBitmap(sRectF, drawPath, mColorCallback);
                if (mMosaicBitmap != null) {
                    canvas.drawBitmap(mMosaicBitmap, sRectF.left, sRectF.top, selFillPaint);
                }
            } else {
                canvas.drawPath(drawPath, fillPaint);
            }
        } else if (paintInfo.is(SDoodlePaint.PainterType.MOSAIC_RECT) ||
                paintInfo.is(SDoodlePaint.PainterType.MOSAIC_CIRCLE)) {
            RectF valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null || background == null) return;

            // Cleared before the overlay check, so even an overlay draw drops the cache of an
            // element that is not normal.
            if (status != STATUS_NORMAL) {
                mMosaicBitmap = null;
            }
            if (overlaySelectedPaint == null) {
                sRectF.set(valueRect);
                generateMosaicBitmap(sRectF, null, mColorCallback);
                if (mMosaicBitmap == null) return;
                canvas.drawBitmap(mMosaicBitmap, valueRect.left, valueRect.top, selFillPaint);
                // While not normal, an outline padded by the stroke width marks the mosaic area,
                // except in screenshots.
                if (!screenShotMode && status != STATUS_NORMAL) {
                    float doubleStrokeSize = SScreen.dpToPx(strokeSize);
                    sRectF.set(valueRect.left - doubleStrokeSize,
                            valueRect.top - doubleStrokeSize,
                            valueRect.right + doubleStrokeSize,
                            valueRect.bottom + doubleStrokeSize);
                    canvas.drawRect(sRectF, sHandleLinePaint);
                }
            } else if (paintInfo.is(SDoodlePaint.PainterType.MOSAIC_CIRCLE)) {
                sRectF.set(valueRect);
                canvas.drawOval(sRectF, selFillPaint);
            } else {
                canvas.drawRect(valueRect, selFillPaint);
            }
        } else if (paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
            // START is the lens centre and ANCHOR the magnified point. The lens radius is the
            // distance from START to the returned end point. Outside STATUS_NEW a short radius is
            // stretched diagonally, so a 20 dp tolerance gives about 28.3 dp.
            if (vertices.size() != RECT_VERTEX_ID_MAX || background == null) return;
            float tolerance2 = status == STATUS_NEW ? 0 : MAGNIFIER_SIZE_TOLERANCE;
            RectF valueRect = getValidLine(vertices, tolerance2);
            if (valueRect == null) return;
            sPointF.set(valueRect.right, valueRect.bottom);
            PointF startPoint = vertices.get(RECT_VERTEX_ID_START);
            PointF anchorPoint = vertices.get(RECT_VERTEX_ID_ANCHOR);

            float r = (float) SGeometry.distance(startPoint, sPointF);
            // For this type, paintInfo.size holds the zoom multiplier. It is set back to mult on
            // both branches below, and the stroke to its own value, so any return added between
            // here and there must restore them as well.
            float mult = paintInfo.size;
            float stroke = paintInfo.stroke;
            // With size 0 and stroke 1, getFillStrokePaint gives a 2 dp line in the stroke colour
            // for the connector to the anchor.
            paintInfo.size = 0;

            paintInfo.stroke = 1f;
            strokeFillPaint = getFillStrokePaint();
            canvas.drawLine(anchorPoint.x, anchorPoint.y,
                    startPoint.x, startPoint.y, strokeFillPaint);
            sRectF.set(anchorPoint.x - MAGNIFIER_ANCHOR_R,
                    anchorPoint.y - MAGNIFIER_ANCHOR_R,
                    anchorPoint.x + MAGNIFIER_ANCHOR_R,
                    anchorPoint.y + MAGNIFIER_ANCHOR_R);
            canvas.drawOval(sRectF, selFillPaint);

            sRectF.set(startPoint.x - r, startPoint.y - r, startPoint.x + r, startPoint.y + r);
            // With the stroke restored and size still 0, getStrokePaint's width is 2 * stroke,
            // which draws the lens ring.
            paintInfo.stroke = stroke;
            strokePaint = getStrokePaint();
            // Without an overlay, the ring and the magnified image are drawn. With one, only a
            // filled disc in the overlay colour is drawn.
            if (overlaySelectedPaint == null) {
                canvas.drawOval(sRectF, strokePaint);
                paintInfo.size = mult;
                drawMagnifier(canvas, sRectF, background, viewRect, anchorPoint.x, anchorPoint.y, paintInfo.size,
                        selFillPaint, sShapePaint);
            } else {
                canvas.drawOval(sRectF, selFillPaint);
                paintInfo.size = mult;
            }
        }
    }

    /*
     * Draws the selection outline of the element with sHandleLinePaint
     * and the drag handles of its vertices.
     */
    void drawSelected(Canvas canvas) {
        // Both brush kinds outline their path and show a single handle at the last point, the only
        // vertex moveHandle changes for them.
        if (canvas == null || vertices.isEmpty()) return;
        float tolerance = status == STATUS_NEW ? 0 : RECT_SIZE_TOLERANCE;
        Path drawPath;
        if (paintInfo.is(SDoodlePaint.PainterType.BRUSH)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH)) {
            if ((drawPath = SCanvas.getDoodlePath(vertices)) == null) return;
            canvas.drawPath(drawPath, sHandleLinePaint);
            drawHandle(canvas, vertices.get(vertices.size() - 1).x, vertices.get(vertices.size() - 1).y);
            return;
        }
        RectF valueRect;
        // A line gets handles at its possibly stretched endpoints and returns early, skipping the
        // shared handle code at the end.
        if (paintInfo.is(SDoodlePaint.PainterType.LINE)) {
            valueRect = getValidLine(vertices, status == STATUS_NEW ? 0 : LINE_SIZE_TOLERANCE);
            if (valueRect == null) return;
            canvas.drawLine(valueRect.left, valueRect.top, valueRect.right, valueRect.bottom, sHandleLinePaint);
            drawHandle(canvas, valueRect.left, valueRect.top);
            drawHandle(canvas, valueRect.right, valueRect.bottom);
            return;
        } else if (paintInfo.is(SDoodlePaint.PainterType.RECT)) {
            // Shape kinds draw their outline here, then fall through to handles at the raw
            // vertices 0 and 1, which sit on the dragged corners.
            valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            canvas.drawRect(valueRect, sHandleLinePaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.ROUND_RECT)) {
            valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sPath.reset();
            float r = SScreen.dpToPx(paintInfo.radius);
            sRectF.set(valueRect);
            sPath.addRoundRect(sRectF, r, r, Path.Direction.CW);
            canvas.drawPath(sPath, sHandleLinePaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_CIRCLE)) {
            valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sRectF.set(valueRect);
            canvas.drawOval(sRectF, sHandleLinePaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.FILL_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_RECT)) {
            // These kinds, FILL_CIRCLE included, get a rectangular outline padded by the stroke
            // width.
            valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            float strokeSize = SScreen.dpToPx(paintInfo.stroke);
            sRectF.set(valueRect.left - strokeSize,
                    valueRect.top - strokeSize,
                    valueRect.right + strokeSize,
                    valueRect.bottom + strokeSize);
            canvas.drawRect(sRectF, sHandleLinePaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.FILL_ROUND_RECT)) {
            valueRect = getValidRect(vertices, tolerance, tolerance);
            if (valueRect == null) return;
            sPath.reset();
            float roundR = SScreen.dpToPx(paintInfo.radius);
            float strokeSize = SScreen.dpToPx(paintInfo.stroke);
            sRectF.set(valueRect.left - strokeSize,
                    valueRect.top - strokeSize,
                    valueRect.right + strokeSize,
                    valueRect.bottom + strokeSize);
            sPath.addRoundRect(sRectF, roundR, roundR, Path.Direction.CW);
            canvas.drawPath(sPath, sHandleLinePaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.TEXT)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_GB)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_WB)) {
            // Unlike draw, this always applies the one-line minimum, whatever the status.
            final float minTextSize = SScreen.dpToPx(paintInfo.size);
            final float leastRectSize = minTextSize + TEXT_MARGIN * 2;
            valueRect = getValidRect(vertices, leastRectSize, leastRectSize);
            if (valueRect == null) return;
            sPath.reset();
            float roundR = SScreen.dpToPx(7.5f);
            sRectF.set(valueRect);
            sPath.addRoundRect(sRectF, roundR, roundR, Path.Direction.CW);
            canvas.drawPath(sPath, sHandleLinePaint);
        } else if (paintInfo.is(SDoodlePaint.PainterType.ARROW_CHIC)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THICK)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THIN)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_PIN)) {
            // Arrows show only their two end handles, with no outline.
            if (vertices.size() != RECT_VERTEX_ID_MAX) {
                return;
            }
            tolerance = status == STATUS_NEW ? 0 : LINE_SIZE_TOLERANCE;
            valueRect = getValidLine(vertices, tolerance);
            if (valueRect == null) return;
            drawHandle(canvas, valueRect.left, valueRect.top);
            drawHandle(canvas, valueRect.right, valueRect.bottom);
            return;
        } else if (paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
            if (vertices.size() != RECT_VERTEX_ID_MAX || background == null) return;
            tolerance = status == STATUS_NEW ? 0 : MAGNIFIER_SIZE_TOLERANCE;
            valueRect = getValidLine(vertices, tolerance);
            if (valueRect == null) return;
            // The handles sit at the anchor and at the lens's rightmost point. That point is where
            // onTouchHandle places the END hot zone.
            sPointF.set(valueRect.right, valueRect.bottom);

            PointF startPoint = vertices.get(RECT_VERTEX_ID_START);
            PointF endPoint = vertices.get(RECT_VERTEX_ID_ANCHOR);
            float r = (float) SGeometry.distance(startPoint, sPointF);
            drawHandle(canvas, endPoint.x, endPoint.y);
            drawHandle(canvas, startPoint.x + r, startPoint.y);
            return;
        } else {
            return;
        }
        drawHandle(canvas, vertices.get(0).x, vertices.get(0).y);
        drawHandle(canvas, vertices.get(1).x, vertices.get(1).y);
    }

    // Returns the field itself, so changes made by a caller change this element's state.
    RectF getTextBounds() {
        return mRectTextBounds;
    }

    boolean isBrushKind() {
        return paintInfo.is(SDoodlePaint.PainterType.BRUSH)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH);
    }

    // True for every kind that is recorded as three vertices through rectRecord.
    boolean isRectBoundKind() {
        return paintInfo.is(SDoodlePaint.PainterType.LINE)
                || paintInfo.is(SDoodlePaint.PainterType.RECT)
                || paintInfo.is(SDoodlePaint.PainterType.ROUND_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_GB)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_WB)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_CHIC)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THICK)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THIN)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_PIN)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_ROUND_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER);
    }

    boolean isTextKind() {
        return paintInfo.is(SDoodlePaint.PainterType.TEXT)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_GB)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_WB);
    }

    // Applies each kind's minimum size without stretching. Brushes need at least two points, lines
    // and arrows must be longer than LINE_SIZE_TOLERANCE, and shapes need both sides over
    // RECT_SIZE_TOLERANCE. Text needs the one-line minimum, and a magnifier needs a background and
    // a radius over MAGNIFIER_SIZE_TOLERANCE. Any other kind is invalid.
    boolean isValid() {
        if (paintInfo.is(SDoodlePaint.PainterType.BRUSH)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH)) {
            if (vertices.size() > 1) {
                return true;
            }
        } else if (paintInfo.is(SDoodlePaint.PainterType.LINE)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_CHIC)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THICK)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_THIN)
                || paintInfo.is(SDoodlePaint.PainterType.ARROW_PIN)) {
            return isValidLine(vertices, LINE_SIZE_TOLERANCE);
        } else if (paintInfo.is(SDoodlePaint.PainterType.RECT)
                || paintInfo.is(SDoodlePaint.PainterType.ROUND_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_ROUND_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.FILL_CIRCLE)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_RECT)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_CIRCLE)) {
            return isValidRect(vertices, RECT_SIZE_TOLERANCE, RECT_SIZE_TOLERANCE);
        } else if (paintInfo.is(SDoodlePaint.PainterType.TEXT)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_GB)
                || paintInfo.is(SDoodlePaint.PainterType.TEXT_WB)) {
            final float minTextSize = SScreen.dpToPx(paintInfo.size);
            final float leastRectSize = minTextSize + TEXT_MARGIN * 2;
            return isValidRect(vertices, leastRectSize, leastRectSize);
        } else if (paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
            if (vertices.size() != RECT_VERTEX_ID_MAX || background == null) return false;
            return isValidLine(vertices, MAGNIFIER_SIZE_TOLERANCE);
        }

        return false;
    }

    // Keeps only the radius. END is placed level with START, to its right, at the distance to the
    // touch: start (100,100) and touch (130,140) give END (150,100).
    void magnifierRecordEnd(float x, float y) {
        if (vertices.size() != RECT_VERTEX_ID_MAX) return;
        PointF p0 = vertices.get(RECT_VERTEX_ID_START);
        PointF p1 = new PointF(x, y);
        x = p0.x + (float) SGeometry.distance(p0, p1);
        vertices.get(RECT_VERTEX_ID_END).set(x, p0.y);
    }

    // Translates vertices in place. Non-magnifier kinds move every point.
    void move(float offsetX, float offsetY) {
        if (paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
            if (vertices.size() != RECT_VERTEX_ID_MAX) return;
            // The anchor only moves along while it still sits on the start point
            boolean ancor = vertices.get(RECT_VERTEX_ID_ANCHOR).x == vertices.get(RECT_VERTEX_ID_START).x
                    && vertices.get(RECT_VERTEX_ID_ANCHOR).y == vertices.get(RECT_VERTEX_ID_START).y;
            // Moves START and END, and moves ANCHOR too only when it still coincides with START.
            // Once placed elsewhere, the magnified point stays fixed while the lens moves.
            for (int i = 0; i <= (ancor ? 2 : 1); i++) {
                PointF p = vertices.get(i);
                p.set(p.x + offsetX, p.y + offsetY);
            }
        } else {
            for (PointF p : vertices) {
                p.set(p.x + offsetX, p.y + offsetY);
            }
        }
    }

    void moveHandle(int index, float offsetX, float offsetY) {
        // A BRUSH or MOSAIC_BRUSH can only be reshaped at its last vertex, whatever index is
        // passed. An out-of-range index is ignored.
        if (paintInfo.is(SDoodlePaint.PainterType.BRUSH)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH)) {
            index = vertices.size() - 1;
        }
        // Offsets are relative to the vertex's current position, and nothing limits where it ends
        // up.
        if (index < 0 || index >= vertices.size()) return;
        float x = vertices.get(index).x + offsetX;
        float y = vertices.get(index).y + offsetY;
        vertices.get(index).set(x, y);
    }

    // Returns the id of the handle whose hot zone contains (x, y), checking START, then END, then
    // ANCHOR, or -1 for none. Brush kinds only have an END zone, on their last point. The
    // magnifier has no START zone, and for a non-brush kind without exactly three vertices no
    // zones exist.
    int onTouchHandle(float x, float y) {
        RectF hotZoneStart, hotZonePen, hotZoneAnchor;
        hotZoneStart = hotZonePen = hotZoneAnchor = null;

        if (paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
            if (vertices.size() == RECT_VERTEX_ID_MAX) {
                PointF p0 = vertices.get(RECT_VERTEX_ID_START);
                PointF p1 = vertices.get(RECT_VERTEX_ID_END);
                // Besides hit testing, this normalizes the magnifier's END to sit level with
                // START, to its right, at a radius of at least MAGNIFIER_SIZE_TOLERANCE. A hit on
                // it then moves the handle drawSelected shows.
                float r = (float) SGeometry.distance(p0, p1);
                if (r < MAGNIFIER_SIZE_TOLERANCE) r = MAGNIFIER_SIZE_TOLERANCE;
                p1.x = p0.x + r;
                p1.y = p0.y;
                hotZonePen = new RectF(p1.x - HANDLE_HOT_ZONE_SIZE / 2,
                        p1.y - HANDLE_HOT_ZONE_SIZE / 2,
                        p1.x + HANDLE_HOT_ZONE_SIZE / 2,
                        p1.y + HANDLE_HOT_ZONE_SIZE / 2);
                hotZoneAnchor = new RectF(vertices.get(RECT_VERTEX_ID_ANCHOR).x - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_ANCHOR).y - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_ANCHOR).x + HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_ANCHOR).y + HANDLE_HOT_ZONE_SIZE / 2);
            }
        } else if (paintInfo.is(SDoodlePaint.PainterType.BRUSH)
                || paintInfo.is(SDoodlePaint.PainterType.MOSAIC_BRUSH)) {
            if (!vertices.isEmpty()) {
                hotZonePen = new RectF(vertices.get(vertices.size() - 1).x - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(vertices.size() - 1).y - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(vertices.size() - 1).x + HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(vertices.size() - 1).y + HANDLE_HOT_ZONE_SIZE / 2);
            }
        } else {
            if (vertices.size() == RECT_VERTEX_ID_MAX) {
                hotZoneStart = new RectF(vertices.get(RECT_VERTEX_ID_START).x - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_START).y - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_START).x + HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_START).y + HANDLE_HOT_ZONE_SIZE / 2);
                hotZonePen = new RectF(vertices.get(RECT_VERTEX_ID_END).x - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_END).y - HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_END).x + HANDLE_HOT_ZONE_SIZE / 2,
                        vertices.get(RECT_VERTEX_ID_END).y + HANDLE_HOT_ZONE_SIZE / 2);
            }
        }
        if (hotZoneStart != null && hotZoneStart.contains(x, y)) return RECT_VERTEX_ID_START;
        if (hotZonePen != null && hotZonePen.contains(x, y)) return RECT_VERTEX_ID_END;
        if (hotZoneAnchor != null && hotZoneAnchor.contains(x, y)) return RECT_VERTEX_ID_ANCHOR;
        return -1;
    }

    // Adds the point when the path is empty or the point is farther than PATH_DISTANCE_TOLERANCE
    // from the last one, and reports whether it was added. With 4 dp, a 3 dp move is ignored.
    boolean pathRecord(float x, float y) {
        PointF p = new PointF(x, y);
        if (vertices.isEmpty() ||
                SGeometry.distance(vertices.get(vertices.size() - 1), p) > PATH_DISTANCE_TOLERANCE) {
            vertices.add(p);
            return true;
        }
        return false;
    }

    // START resets the element to three identical points at the touch, so it must come first.
    // Later calls update END or ANCHOR only while exactly three vertices exist. Any other index is
    // ignored.
    void rectRecord(int indexParam, float x, float y) {
        if (indexParam == RECT_VERTEX_ID_START) {
            vertices.clear();
            for (int i = 0; i < RECT_VERTEX_ID_MAX; i++) {
                vertices.add(new PointF(x, y));
            }
        } else {
            if (vertices.size() != RECT_VERTEX_ID_MAX
                    || indexParam <= RECT_VERTEX_ID_START || indexParam >= vertices.size()) return;
            vertices.get(indexParam).set(x, y);
        }
    }

    // Ignored until setPathStartAt has added a first point. Applies the same distance filter as
    // pathRecord without reporting.
    void setPathEndAt(float x, float y) {
        if (vertices.isEmpty()) return;
        PointF point = new PointF(x, y);
        if (SGeometry.distance(vertices.get(vertices.size() - 1), point) > PATH_DISTANCE_TOLERANCE) {
            vertices.add(point);
        }
    }

    // Begins a new path, discarding any earlier points.
    void setPathStartAt(float x, float y) {
        vertices.clear();
        vertices.add(new PointF(x, y));
    }

    // The write order must match the Parcel constructor. The mosaic cache and text bounds are not
    // written and are rebuilt on the next draw.
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeParcelable(paintInfo, i);
        parcel.writeInt(status);
        parcel.writeParcelableArray(vertices.toArray(new PointF[vertices.size()]), i);
    }

    // Reads fields in the order writeToParcel wrote them. The stored id is reused as is, and the
    // id seed is not advanced.
    SPaintElement(Parcel parcel) {
        id = parcel.readInt();
        paintInfo = parcel.readParcelable(SDoodlePaint.class.getClassLoader());
        status = parcel.readInt();
        Parcelable[] parcelables = parcel.readParcelableArray(PointF.class.getClassLoader());
        vertices = new ArrayList<>();
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                vertices.add((PointF) parcelable);
            }
        }
        mMosaicBitmap = null;
    }

    public static final Parcelable.Creator<SPaintElement> CREATOR = new Parcelable.Creator<SPaintElement>() {
        @Override
        public SPaintElement createFromParcel(Parcel source) {
            return new SPaintElement(source);
        }

        @Override
        public SPaintElement[] newArray(int size) {
            return new SPaintElement[size];
        }
    };
}
