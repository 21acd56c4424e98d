/*
 * Renders a doodle canvas made of three layers: a background bitmap fitted to the view (or a flat
 * color), a stack of paint elements over it, and the element now being drawn. The content can also
 * be seen through a colored mask that the elements cut away. Touch input flows through
 * onTouchEvent, which does one of three things: it starts and extends drawing on the current or
 * selected element, it drags a selected element's handles or body, or it picks an element by
 * reading an off-screen hit-test bitmap that drawToCanvas fills with per-element id colors on each
 * on-screen draw. Index 0 of the element list is drawn last and so sits on top; appending and
 * selecting both move an element there. Completed changes are reported through
 * OnContentChangedListener, getBitmap renders the content at the fitted background size, and
 * backup and restore move the state through Gson JSON.
 */
package com.velsadex.slib.widget.doodleview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextEditor;

import java.util.ArrayList;
import java.util.List;

public class SDoodleView extends View {
    private static final String TAG = "SDoodleView";

    private static final boolean DEBUG = false;

    /**
     * Touch phases for the gesture in progress: drawing, dragging the start, end or anchor handle
     * of the selected element, moving it whole, or a gesture the helper consumed. Each ACTION_UP
     * puts the view back to doodle.
     */
    private static final int OPT_STATUS_DOODLE = 0;
    private static final int OPT_STATUS_HANDLE_START = 1;
    private static final int OPT_STATUS_HANDLE_END = 2;
    private static final int OPT_STATUS_MOVE = 3;
    private static final int OPT_STATUS_HANDLE_ANCHOR = 4;
    private static final int OPT_STATUS_GESTURE = 5;

    private static final int DEFAULT_BG_COLOR = 0xffcccccc;
    /**
     * Stroke width given to the hit-test paint, so elements are drawn onto the selection bitmap
     * with a 36dp stroke.
     */
    private static final float SELECTION_AREA_SIZE = SScreen.dp2Px(36);

    private SGestureDetector.Helper mGestureHelper;
    private Bitmap mBmpBackground;
    /**
     * When true, the content area is filled with mMaskColor and the elements are drawn into
     * mBmpMask, which then erases the mask where they lie.
     */
    private boolean mInMaskMode = false;
    private Paint mMaskPaint, mClearPaint;
    private Bitmap mBmpMask;
    private int mMaskColor = 0xcc000000;
    private Paint mSelectionPaint;
    /**
     * RGB_565 hit-test bitmap at view size; each element is painted on it in a color made from its
     * id, so a touched pixel maps back to an element.
     */
    private Bitmap mBmpSelection;
    /**
     * Finished elements, topmost first: drawToCanvas paints from the last index down to 0.
     */
    private ArrayList<SPaintElement> mPaintElementList;
    /**
     * Index into mPaintElementList of the selected element, -1 for none; its readers check it
     * against the list size before using it.
     */
    private int mSelectedIndex = -1;
    private int mBgColor = DEFAULT_BG_COLOR;
    /**
     * Element that receives a new drawing until addNewElement puts a copy of it into the list.
     */
    private SPaintElement mCurPaintElement;
    private int mOptStatus = OPT_STATUS_DOODLE;
    /**
     * Element under the finger at ACTION_DOWN, kept as a tap-to-select candidate until ACTION_UP
     * or until the finger leaves it.
     */
    private int mToSelectIndex = -1;
    private float mMoveStartX;
    private float mMoveStartY;
    private Paint mPaint = new Paint();
    /**
     * True until a layout gives the view a nonzero width; touches are refused meanwhile.
     */
    private boolean mLayoutPending;
    /**
     * Area the background occupies in view coordinates, set by drawBackground; it bounds the
     * drawing layer and is the crop source in getBitmap.
     */
    private RectF mViewRect = new RectF();
    private Rect mRect = new Rect();
    private OnContentChangedListener mOnContentChangedListener;
    private STextEditor mSteInput;

    public static final int PAINT_ELEMENT_LIST_SIZE_UNLIMITED = -1;
    /**
     * Cap on the number of finished elements; a negative value means no cap.
     */
    private int mPaintElementListSize = PAINT_ELEMENT_LIST_SIZE_UNLIMITED;

    public SDoodleView(Context context) {
        this(context, null);
    }

    public SDoodleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDoodleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SDoodleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Callbacks for content changes: appended when an element joins the list, modified with the
     * element's vertices after an edit, deleted on removal, and selected when select runs.
     */
    public interface OnContentChangedListener {
        void appended(SDoodlePaint info);
        void modified(SDoodlePaint info, PointF[] orgPoints);
        void deleted(SDoodlePaint info);
        void selected(SDoodlePaint info);
    }

    private void setupViews() {

    }

    /**
     * Sets up the paints: CLEAR wipes the mask bitmap before each draw, and DST_OUT cuts the mask
     * where elements were drawn.
     */
    private void init() {
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mSelectionPaint = new Paint();
        mSelectionPaint.setStrokeWidth(SELECTION_AREA_SIZE);
        mPaintElementList = new ArrayList<>();
        mCurPaintElement = new SPaintElement();

        // At construction the width is usually still zero, so setup waits for the first layout
        // with a width, which the listener below handles.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    public void setGestureHelper(SGestureDetector.Helper helper) {
        mGestureHelper = helper;
    }

    public void setTextEditor(STextEditor editor) {
        mSteInput = editor;
    }

    public void setElementListSize(int size) {
        mPaintElementListSize = size;
    }

    public void setOnContentChanged(OnContentChangedListener l) {
        mOnContentChangedListener = l;
    }

    /**
     * The background is also stored in a static field of SPaintElement, so it is shared with every
     * element of every view. Dropping the hit-test and mask bitmaps makes the next drawBackground
     * recreate them at the current view size.
     */
    public void setBmpBackground(Bitmap bmp) {
        mBmpBackground = bmp;
        SPaintElement.background = mBmpBackground;
        mBmpSelection = null;
        mBmpMask = null;
        invalidate();
    }

    public void setBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    public boolean textEditorOpened() {
        return mSteInput != null && mSteInput.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears the edit listener as well as hiding the editor, so a later edit-over isn't routed to
     * the element edited last.
     */
    private void closeTextEditor() {
        if (mSteInput != null && mSteInput.getVisibility() == View.VISIBLE) {
            mSteInput.setOnEditListener(null);
            mSteInput.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Places the text editor over a text element and routes the finished text back to it. Returns
     * false for null, non-text elements or when no editor is set, and the caller then treats the
     * element as an ordinary one.
     */
    private boolean openTextEditor(final SPaintElement el) {
        if (el == null) return false;
        if (!el.isTextKind()) return false;
        if (mSteInput == null) return false;
        RectF bounds = el.getTextBounds();
        // Text bounds are in view coordinates; the translation and scale applied to this view are
        // added so the editor lines up on screen.
        bounds.offset(getTranslationX(), getTranslationY());
        // Scaling is taken about the bounds' center: a 100-wide box at scale 1.5 gives w = 100 *
        // 0.5 / 2 = 25, so each side grows by 25 to a width of 150.
        if (getScaleX() != 1.0f) {
            float w = bounds.width() * (getScaleX() - 1.0f) / 2.0f;
            float h = bounds.height() * (getScaleY() - 1.0f) / 2.0f;
            bounds.left -= w;
            bounds.right += w;
            bounds.top -= h;
            bounds.bottom += h;
        }
        mSteInput.setBackgroundColor(Color.TRANSPARENT);
        mSteInput.setBounds(bounds);
        mSteInput.setVisibility(VISIBLE);
        mSteInput.setText(el.paintInfo.text);
        mSteInput.setSelectAllOnFocus(true);
        mSteInput.setTextSize(el.paintInfo.size * getScaleX());
        mSteInput.setTextColor(el.paintInfo.color);
        // The edit-over callback decides the element's fate. Non-empty text is stored; an existing
        // element is then reported as modified, while the current element is only now appended
        // through addNewElement. Empty text removes an existing element or discards the current
        // one.
        mSteInput.setOnEditListener(new STextEditor.OnEditListener() {
            @Override
            public void onEditOver(String text) {
                Log.i(TAG, "onEditOver " + text + " " + el.id + " vs " + mCurPaintElement.id);
                if (!text.isEmpty()) {
                    el.paintInfo.text = text;
                    if (el != mCurPaintElement) {
                        if (mOnContentChangedListener != null) {
                            mOnContentChangedListener.modified(el.paintInfo, el.vertices.toArray(new PointF[el.vertices.size()]));
                        }
                    } else {
                        addNewElement();
                        mCurPaintElement.clear();
                    }
                } else {
                    // An existing element whose text was erased is removed through delete, which
                    // also shifts the selection index.
                    if (el != mCurPaintElement) {
                        delete(mPaintElementList.indexOf(el));
                    } else {
                        mCurPaintElement.clear();
                    }
                }
                closeTextEditor();
                SDoodleView.this.invalidate();
            }
        });
        mSteInput.open();
        return true;
    }

    /**
     * Fits the background bitmap inside the view, keeping its aspect ratio, and centers it. The
     * area is recorded in mViewRect and in the static SPaintElement.viewRect. Without a bitmap the
     * whole view is filled with mBgColor. The method also creates the hit-test bitmap and, in mask
     * mode, the mask bitmap at view size when they are missing.
     */
    private void drawBackground(Canvas canvas) {
        int viewWidth = getWidth(), viewHeight = getHeight();
        if (mBmpBackground != null) {
            int bitmapWidth = mBmpBackground.getWidth();
            int bitmapHeight = mBmpBackground.getHeight();
            mRect.set(0, 0, bitmapWidth, bitmapHeight);
            // Worked example for a 1080x1920 view: a 2000x1000 bitmap has ratio 0.5, giving
            // 1080x540 at top 690. A 1000x3000 bitmap has ratio 3, so a height of 3240 is capped
            // to 1920, the width becomes 640 and left is 220.
            float bmpRatio = 1.0f * bitmapHeight / bitmapWidth;
            float width = viewWidth;
            float height = width * bmpRatio;
            if (height > viewHeight) {
                height = viewHeight;
                width = height / bmpRatio;
            }
            float left = (viewWidth - width) / 2.0f;
            float top = (viewHeight - height) / 2.0f;
            mViewRect.set(left, top, left + width, top + height);
            SPaintElement.viewRect = mViewRect;
            canvas.drawBitmap(mBmpBackground, mRect, mViewRect, mPaint);
        } else {
            mViewRect.set(0, 0, viewWidth, viewHeight);
            canvas.drawColor(mBgColor);
        }
        if (mBmpSelection == null) {
            mBmpSelection = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
        }
        if (mInMaskMode) {
            if (mBmpMask == null) {
                mBmpMask = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }
        }
    }

    private Canvas mCanvasMask = new Canvas();
    private Canvas mCanvasSel = new Canvas();

    /**
     * Draws the finished elements and then the current one inside a layer clipped to mViewRect.
     * With toSave false it also repaints the hit-test bitmap; getBitmap passes true, so the
     * hit-test data used by touches is left untouched.
     */
    private void drawToCanvas(Canvas canvas, boolean toSave) {
        int saveCount = canvas.saveLayer(mViewRect, null, Canvas.ALL_SAVE_FLAG);
        mCanvasSel.setBitmap(mBmpSelection);
        // White clears the hit-test bitmap. It reads back as 0xffff, which
        // getOnTouchedElementIndex treats as no element. Saved output leaves it as it is.
        if (!toSave) mCanvasSel.drawColor(Color.WHITE);
        Canvas cvs = canvas;
        // In mask mode the layer is flooded with the mask color and the elements go to the cleared
        // mask bitmap instead. Drawing that bitmap with DST_OUT then removes the mask color
        // wherever an element has alpha, so the background shows through once the layer is
        // restored.
        if (mInMaskMode) {
            canvas.drawColor(mMaskColor);
            mCanvasMask.setBitmap(mBmpMask);
            mCanvasMask.drawPaint(mClearPaint);
            cvs = mCanvasMask;
        }
        // Walks from the end so that index 0 is painted last and ends on top, matching how select
        // and addNewElement move elements to the front.
        for (int i = mPaintElementList.size() - 1; i >= 0; i--) {
            SPaintElement el = mPaintElementList.get(i);
            el.draw(cvs, null, toSave);
            if (!toSave) {
                // each element is drawn on the selection bitmap in a color made from its id
                int clr = SColors.rgb565ToArgb8888(el.id);
                mSelectionPaint.setColor(clr);
                el.draw(mCanvasSel, mSelectionPaint, false);
            }
        }
        // The in-progress element is drawn above every finished one but is not put on the hit-test
        // bitmap, so touches can't pick it.
        mCurPaintElement.draw(cvs, null, toSave);

        if (mInMaskMode) {
            cvs.save();
            canvas.drawBitmap(mBmpMask, 0, 0, mMaskPaint);
        }
        canvas.restoreToCount(saveCount);
        mCanvasSel.save();
    }

    /**
     * True when another element may be appended. For example, with a cap of 3 and three elements
     * it is false, so only a selected element can still be drawn on.
     */
    private boolean enoughElementListSize() {
        return mPaintElementListSize < 0 || mPaintElementList.size() < mPaintElementListSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);
        // mViewRect is empty when the view or the fitted bitmap has no area; then only the
        // background is drawn. The selection decoration is drawn after the content, so it lies
        // over it.
        if (!mViewRect.isEmpty()) {
            drawToCanvas(canvas, false);
            if (mSelectedIndex >= 0 && mSelectedIndex < mPaintElementList.size()) {
                mPaintElementList.get(mSelectedIndex).drawSelected(canvas);
            }
        }
    }

    /**
     * Maps a point to a list index by reading the hit-test pixel and converting it back to a
     * 16-bit id. Returns -1 outside the bitmap, on the white background, or when no element has
     * that id.
     */
    private int getOnTouchedElementIndex(float x, float y) {
        if (mBmpSelection != null && x >= 0 && x < mBmpSelection.getWidth() && y >= 0 && y < mBmpSelection.getHeight()) {
            int id = SColors.argb8888ToRgb565(mBmpSelection.getPixel((int)x, (int)y));
            // White reads back as 0xffff, so only smaller values are looked up as element ids.
            if (id < 0xffff) {
                for (int i = 0; i < mPaintElementList.size(); i++) {
                    if (mPaintElementList.get(i).id == id) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private SPaintElement getSelectedPaintElement() {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPaintElementList.size()) {
            return mPaintElementList.get(mSelectedIndex);
        }
        return null;
    }

    /**
     * Appends a copy of the current element at the front of the list with status 2 and reports it
     * through appended. The current element is then replaced by a new one built from the same
     * paint info.
     */
    private void addNewElement() {
        SPaintElement el = new SPaintElement(mCurPaintElement.id);
        SPaintElement.copy(el, mCurPaintElement);
        el.status = 2;
        mPaintElementList.add(0, el);
        mCurPaintElement = new SPaintElement(el.paintInfo);
        if (mOnContentChangedListener != null) {
            mOnContentChangedListener.appended(el.paintInfo);
        }
    }

    /**
     * Returns false while layout is pending, or while the text editor is open (that touch only
     * dismisses it), which leaves the event unconsumed. A disabled view consumes events without
     * acting.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutPending) return false;
        if (!isEnabled()) return true;
        if (mSteInput != null && mSteInput.isOpened()) {
            mSteInput.dismiss();
            return false;
        }

        float x = event.getX(), y = event.getY();
        boolean optToSave = false;
        boolean isGesture = false;

        // A multi-touch event, or one the gesture helper consumes, is taken as a gesture and goes
        // no further into drawing or editing.
        if (mGestureHelper != null) {
            isGesture = mGestureHelper.isMultiTouched(event);
            if (!isGesture) {
                isGesture = mGestureHelper.onTouchEvent(event);
            }
        }
        if (isGesture) {
            mOptStatus = OPT_STATUS_GESTURE;
            return true;
        }

        SPaintElement selEl = null;
        if (mSelectedIndex >= 0 && mSelectedIndex < mPaintElementList.size()) {
            selEl = mPaintElementList.get(mSelectedIndex);
        }

        // handle indexes: 0 start, 1 end, 2 anchor
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on a handle of the selected element comes first. For a brush element it
                // keeps doodle status, so the following moves extend its path through pathRecord.
                // For other elements it records the start point for handle dragging.
                int selHandle = -1;
                if (selEl != null) {
                    selHandle = selEl.onTouchHandle(x, y);
                }
                if (selHandle >= 0) {
                    if (selEl.paintInfo.is(SDoodlePaint.PainterType.BRUSH)) {
                        mOptStatus = OPT_STATUS_DOODLE;
                    } else {
                        if (selHandle == 2) {
                            mOptStatus = OPT_STATUS_HANDLE_ANCHOR;
                        } else if (selHandle == 0) {
                            mOptStatus = OPT_STATUS_HANDLE_START;
                        } else {
                            mOptStatus = OPT_STATUS_HANDLE_END;
                        }
                        mMoveStartX = x;
                        mMoveStartY = y;
                    }
                    optToSave = true;
                } else {
                    // Otherwise the touched element becomes the tap candidate. Touching anything
                    // but the selected element drops the selection; touching the selected one
                    // starts moving it.
                    mToSelectIndex = getOnTouchedElementIndex(x, y);
                    if (mSelectedIndex < 0) {

                    } else if (mToSelectIndex != mSelectedIndex) {
                        unSelectAll();
                        selEl = null;
                    } else {
                        //! move obj;
                        mMoveStartX = x;
                        mMoveStartY = y;
                        mOptStatus = OPT_STATUS_MOVE;
                        optToSave = true;
                    }
                }
                // When no handle drag or move began, a new stroke or rectangle starts on the
                // selected element or, if the cap allows, on the current one. A touch on an
                // unselected element still starts drawing here; ACTION_UP turns it into a
                // selection when the drawing stays invalid.
                if (!optToSave && (selEl != null || enoughElementListSize())) {
                    mOptStatus = OPT_STATUS_DOODLE;
                    SPaintElement el = selEl != null ? selEl : mCurPaintElement;
                    if (el.isBrushKind()) {
                        el.setPathStartAt(x, y);
                    } else if (el.isRectBoundKind()) {
                        el.rectRecord(0, x, y);
                    }
                    invalidate();
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The tap candidate is dropped as soon as the finger moves onto another element or
                // a blank area, so a drag that leaves the element doesn't select it.
                if (mOptStatus == OPT_STATUS_DOODLE) {
                    if (mSelectedIndex < 0 && mToSelectIndex >= 0) {
                        if (getOnTouchedElementIndex(x, y) != mToSelectIndex) {
                            mToSelectIndex = -1;
                        }
                    }
                    if (selEl == null && !enoughElementListSize()) {
                        return true;
                    }
                    SPaintElement el = selEl != null ? selEl : mCurPaintElement;
                    if (el.isBrushKind()) {
                        // No redraw is requested when pathRecord returns false.
                        if (!el.pathRecord(x, y)) {
                            return true;
                        }
                    } else if (el.isRectBoundKind()) {
                        if (el.paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
                            el.magnifierRecordEnd(x, y);
                        } else {
                            el.rectRecord(1, x, y);
                        }
                    } else {
                        return true;
                    }
                } else if (selEl != null) {
                    // Handle and move drags apply the delta from the previous event and then
                    // advance the start point, so each event moves by its own step: going from x
                    // 100 to 104 to 110 moves by 4, then by 6.
                    int handle = -1;
                    if (mOptStatus == OPT_STATUS_HANDLE_START) {
                        handle = 0;
                    } else if (mOptStatus == OPT_STATUS_HANDLE_END) {
                        handle = 1;
                    } else if (mOptStatus == OPT_STATUS_HANDLE_ANCHOR) {
                        handle = 2;
                    }
                    if (handle < 0) {
                        selEl.move(x - mMoveStartX, y - mMoveStartY);
                    } else {
                        selEl.moveHandle(handle, x - mMoveStartX, y - mMoveStartY);
                    }
                    mMoveStartX = x;
                    mMoveStartY = y;
                } else {
                    return true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "MotionEvent.ACTION_UP " + mOptStatus + ", " + mSelectedIndex + "," + mToSelectIndex);
                boolean valid = false;
                // Doodle status finishes the stroke or rectangle at the lift point, on the
                // selected element or on the current one.
                if (mOptStatus == OPT_STATUS_DOODLE) {
                    if (selEl != null || enoughElementListSize()) {
                        SPaintElement el = selEl != null ? selEl : mCurPaintElement;
                        if (el.isBrushKind()) {
                            el.setPathEndAt(x, y);
                        } else if (el.isRectBoundKind()){
                            if (el.paintInfo.is(SDoodlePaint.PainterType.MAGNIFIER)) {
                                el.magnifierRecordEnd(x, y);
                            } else {
                                el.rectRecord(1, x, y);
                            }
                        }
                        // A new drawing that isn't valid, such as a plain tap, is thrown away. A
                        // valid text drawing opens the editor and is appended only when editing
                        // ends; any other valid drawing is appended now.
                        if (selEl == null) {
                            if (!mCurPaintElement.isValid()) {
                                mCurPaintElement.clear();
                                closeTextEditor();
                            } else {
                                // text elements are added when editing is over
                                if (!openTextEditor(mCurPaintElement)) {
                                    addNewElement();
                                    valid = true;
                                }
                            }
                        } else {
                            valid = true;
                            if (mOnContentChangedListener != null) {
                                mOnContentChangedListener.modified(selEl.paintInfo, selEl.vertices.toArray(new PointF[selEl.vertices.size()]));
                            }
                        }
                        if (valid) {
                            invalidate();
                        }
                    }
                    // With nothing selected and nothing appended or modified, a tap that lifts on
                    // the same element it went down on selects it, which moves it to index 0.
                    if (!valid && mSelectedIndex < 0 && mToSelectIndex >= 0) {
                        int idx = getOnTouchedElementIndex(x, y);
                        if (idx == mToSelectIndex) {
                            select(idx);
                            mCurPaintElement.clear();
                            closeTextEditor();
                        }
                        mToSelectIndex = -1;
                    }
                } else {
                    // Non-doodle status ends a move or a handle drag. A tap on the selected text
                    // element opens the editor, which receives the text before the element's text
                    // is blanked. Other elements get their last move step and are reported as
                    // modified.
                    if (selEl != null) {
                        int handle = -1;
                        if (mOptStatus == OPT_STATUS_MOVE
                                && mSelectedIndex >= 0 && mSelectedIndex == mToSelectIndex) {
                            if (selEl.isTextKind()) {
                                openTextEditor(selEl);
                                selEl.paintInfo.text = "";
                                invalidate();
                            } else {
                                selEl.move(x - mMoveStartX, y - mMoveStartY);
                                mMoveStartX = x;
                                mMoveStartY = y;
                                invalidate();
                                valid = true;
                            }
                        } else {
                            // A handle drag gets its last step here and is reported as modified.
                            if (mOptStatus == OPT_STATUS_HANDLE_START) {
                                handle = 0;
                            } else if (mOptStatus == OPT_STATUS_HANDLE_END) {
                                handle = 1;
                            } else if (mOptStatus == OPT_STATUS_HANDLE_ANCHOR) {
                                handle = 2;
                            }
                            if (handle >= 0) {
                                selEl.moveHandle(handle, x - mMoveStartX, y - mMoveStartY);
                                mMoveStartX = x;
                                mMoveStartY = y;
                                invalidate();
                                valid = true;
                            }
                        }
                        if (valid) {
                            if (mOnContentChangedListener != null) {
                                mOnContentChangedListener.modified(selEl.paintInfo, selEl.vertices.toArray(new PointF[selEl.vertices.size()]));
                            }
                        }
                    }
                }
                // Every lift ends the gesture state, OPT_STATUS_GESTURE included.
                mOptStatus = OPT_STATUS_DOODLE;
                break;
            default:
                return true;
        }
        return true;
    }

    /**
     * Renders the content at the fitted background size rather than at the bitmap's own size.
     * Elements are drawn to a view-size bitmap, then the mViewRect part of it is scaled over the
     * stretched background. For a 2000x1000 bitmap in a 1080x1920 view the result is 1080x540.
     * mViewRect comes from the last onDraw.
     */
    public Bitmap getBitmap() {
        RectF rect = new RectF();
        int viewWidth = getWidth(), viewHeight = getHeight();
        int bitmapWidth;
        int bitmapHeight;
        if (mBmpBackground != null) {
            bitmapWidth = mBmpBackground.getWidth();
            bitmapHeight = mBmpBackground.getHeight();
            mRect.set(0, 0, bitmapWidth, bitmapHeight);
            float bmpRatio = 1.0f * bitmapHeight / bitmapWidth;
            float width = viewWidth;
            float height = width * bmpRatio;
            if (height > viewHeight) {
                height = viewHeight;
                width = height / bmpRatio;
            }
            // Rounds the fitted size to whole pixels, e.g. 640.4 becomes 640 and 640.5 becomes
            // 641.
            bitmapWidth = (int)(width + 0.5f);
            bitmapHeight = (int)(height + 0.5f);
        } else {
            bitmapWidth = viewWidth;
            bitmapHeight = viewHeight;
        }
        rect.set(0, 0, bitmapWidth, bitmapHeight);
        Bitmap bmpView = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpView);
        drawToCanvas(canvas, true);
        canvas.save();

        Bitmap bmpResult = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmpResult);
        if (mBmpBackground != null) {
            canvas.drawBitmap(mBmpBackground, new Rect(0, 0, mBmpBackground.getWidth(), mBmpBackground.getHeight()), rect, new Paint());
        } else {
            canvas.drawColor(mBgColor);
        }
        // The crop rectangle from mViewRect is rounded the same way, so it matches the fitted
        // size.
        canvas.drawBitmap(bmpView, new Rect((int)(mViewRect.left + 0.5f), (int)(mViewRect.top + 0.5f), (int)(mViewRect.right + 0.5f), (int)(mViewRect.bottom + 0.5f)), rect, new Paint());
        canvas.save();
        return bmpResult;
    }

    /**
     * Only the finished elements go; the current element and the selection index stay as they are,
     * and readers of the index bound-check it.
     */
    public void clear() {
        mPaintElementList.clear();
        invalidate();
    }

    /**
     * This setter and the ones below apply the value to the selected element, if any, and to the
     * current element, so the next drawing uses it too.
     */
    public void setPainterType(SDoodlePaint.PainterType type) {
        SPaintElement el = getSelectedPaintElement();
        if (el != null) {
            el.paintInfo.type = type;
        }
        mCurPaintElement.paintInfo.type = type;
        invalidate();
    }

    public void setLineWidth(float w) {
        SPaintElement el = getSelectedPaintElement();
        if (el != null) {
            el.paintInfo.size = w;
        }
        mCurPaintElement.paintInfo.size = w;
        invalidate();
    }

    public void setColor(int color) {
        SPaintElement el = getSelectedPaintElement();
        if (el != null) {
            el.paintInfo.color = color;
        }
        mCurPaintElement.paintInfo.color = color;
        invalidate();
    }

    /**
     * A unit is taken only when it is 0 or 1, and a size only when it is above 1. setMosaic(-1,
     * 8f) changes just the size; setMosaic(1, 1f) changes just the unit. It redraws only when
     * something changed.
     */
    public void setMosaic(int unit, float size) {
        boolean modified = false;
        SPaintElement el = getSelectedPaintElement();
        if (unit >= 0 && unit < 2) {
            if (el != null) {
                el.paintInfo.mosaicUnit = unit;
            }
            mCurPaintElement.paintInfo.mosaicUnit = unit;
            modified = true;
        }
        if (size > 1.0f) {
            if (el != null) {
                el.paintInfo.mosaicSize = size;
            }
            mCurPaintElement.paintInfo.mosaicSize = size;
            modified = true;
        }
        if (modified) invalidate();
    }

    public void setStroke(float size, int color) {
        SPaintElement el = getSelectedPaintElement();
        if (el != null) {
            el.paintInfo.stroke = size;
            el.paintInfo.strokeColor = color;
        }
        mCurPaintElement.paintInfo.stroke = size;
        mCurPaintElement.paintInfo.strokeColor = color;
        invalidate();
    }

    /**
     * Returns the selected element's paint info, or the current element's when nothing is
     * selected.
     */
    public SDoodlePaint getPaintInfo() {
        SPaintElement el = getSelectedPaintElement();
        if (el != null) {
            return el.paintInfo;
        }
        return mCurPaintElement.paintInfo;
    }

    /**
     * The list follows element order, topmost first.
     */
    public List<SDoodlePaint> getPaintInfoList() {
        List<SDoodlePaint> list = new ArrayList<>();
        for (SPaintElement el : mPaintElementList) {
            list.add(el.paintInfo);
        }
        return list;
    }

    /**
     * Gives status 1 to the chosen element and status 2 to the one selected before, then moves the
     * chosen element to index 0, so the selection index is 0 afterwards. Out-of-range indexes are
     * ignored.
     */
    public void select(int idx) {
        if (idx >= 0 && idx < mPaintElementList.size()) {
            if (mSelectedIndex >= 0 && mSelectedIndex < mPaintElementList.size()) {
                mPaintElementList.get(mSelectedIndex).status = 2;
            }
            SPaintElement el = mPaintElementList.get(idx);
            if (el != null) {
                el.status = 1;
                mPaintElementList.remove(idx);
                mPaintElementList.add(0, el);
                mSelectedIndex = 0;
                invalidate();
                if (mOnContentChangedListener != null) {
                    mOnContentChangedListener.selected(el.paintInfo);
                }
            }
        }
    }

    public void unSelectAll() {
        if (mSelectedIndex >=0 && mSelectedIndex < mPaintElementList.size()) {
            mPaintElementList.get(mSelectedIndex).status = 2;
        }
        mSelectedIndex = -1;
        invalidate();
    }

    /**
     * Reports deleted after the removal; out-of-range indexes are ignored. With the selection at
     * 3, deleting index 1 moves the selection to 2.
     */
    public void delete(int idx) {
        if (idx >= 0 && idx < mPaintElementList.size()) {
            SPaintElement el = mPaintElementList.get(idx);
            // The selection goes with its element and follows the elements after it.
            if (idx == mSelectedIndex) mSelectedIndex = -1;
            else if (idx < mSelectedIndex) mSelectedIndex--;
            mPaintElementList.remove(idx);
            invalidate();
            if (mOnContentChangedListener != null) {
                mOnContentChangedListener.deleted(el.paintInfo);
            }
        }
    }

    /**
     * The color is taken only if mask mode is on after the update, so setMaskMode(false, c) keeps
     * the previous color.
     */
    public void setMaskMode(boolean inMaskMode, int maskColor) {
        boolean modified = false;
        if (inMaskMode != mInMaskMode) {
            mInMaskMode = inMaskMode;
            modified = true;
        }
        if (mInMaskMode && maskColor != mMaskColor) {
            mMaskColor = maskColor;
            modified = true;
        }
        if (modified) {
            invalidate();
        }
    }

    public int getSelectedId() {
        if (mSelectedIndex >= 0 && mSelectedIndex < mPaintElementList.size()) {
            return mPaintElementList.get(mSelectedIndex).id;
        }
        return -1;
    }

    public boolean textElementSelected() {
        return mSelectedIndex >= 0 && mSelectedIndex < mPaintElementList.size() && mPaintElementList.get(mSelectedIndex).isTextKind();
    }

    /**
     * Finds the element by id and selects it, which also moves it to the front; an unknown id does
     * nothing.
     */
    public void bringToFront(int id) {
        for (int i = 0; i < mPaintElementList.size(); i++) {
            if (mPaintElementList.get(i).id == id) {
                select(i);
                break;
            }
        }
    }

    /**
     * Forwards handle styling to SPaintElement's static setup, so it applies to every view.
     */
    public static void setupHandle(float size, int color, float handleBorder, int handleColor, int padding, float anchorRadius) {
        SPaintElement.setupHandle(size, color, handleBorder, handleColor, padding, anchorRadius);
    }

    /**
     * Serializes the mask settings, background color, selection index, current element and
     * finished list to JSON through SDoodleData. The background bitmap and the hit-test data are
     * not included.
     */
    public String backup() {
        SDoodleData data = new SDoodleData();
        data.inMaskMode = mInMaskMode;
        data.maskColor = mMaskColor;
        data.selectedIndex = mSelectedIndex;
        data.bgColor = mBgColor;
        data.curPaintElement = new SDoodleData.ElementData();
        SDoodleData.copy(data.curPaintElement, mCurPaintElement);
        data.paintElementList = new ArrayList<>();
        SDoodleData.copy(data.paintElementList, mPaintElementList);

        Gson gson = new Gson();
        String json = gson.toJson(data);
        Log.i(TAG, "JSON " + json);
        return json;
    }

    /**
     * Applies state from backup. When Gson yields null, only a redraw happens. The list is
     * replaced only when it is present, and the selection index is taken as stored.
     */
    public void restore(String json) {
        Gson gson = new Gson();
        SDoodleData data = gson.fromJson(json, SDoodleData.class);
        if (data != null) {
            mInMaskMode = data.inMaskMode;
            mMaskColor = data.maskColor;
            mBgColor = data.bgColor;
            mSelectedIndex = data.selectedIndex;
            if (data.curPaintElement != null) {
                SDoodleData.copy(mCurPaintElement, data.curPaintElement);
            }
            if (data.paintElementList != null) {
                mPaintElementList = new ArrayList<>();
                SDoodleData.copy(mPaintElementList, data.paintElementList);
            }
        }
        invalidate();
    }
}
