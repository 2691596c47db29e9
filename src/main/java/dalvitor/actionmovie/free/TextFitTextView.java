/*
 * TextView that shrinks its text to fit its padded area. On every size or text change it measures
 * the text with StaticLayout, starting at maxSize and going down 1 sp at a time. It stops when the
 * text fits the height and the maxLines limit, then applies that size. The listener is told only
 * when the chosen size differs from maxSize.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextFitTextView extends TextView {

	/**
	 * Starting size in sp for each fit.
	 */
	private float maxSize = 50;
	/**
	 * Line limit used only by fitTextSize; setMaxLines stores it here and does not pass it to
	 * TextView.
	 */
	private int maxLines = 100;
	private OnTextSizeListener onTextSizeListener;

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitTextView(Context context) {
		super(context);
	}

	/**
	 * Tries startSize first, then steps down 1 sp at a time. It stops at the first size whose layout
	 * fits the height and maxLines, using 95% of the content width. For example, with startSize 50
	 * it tries 50, 49, 48 and so on.
	 */
	private void fitTextSize(TextView tv, float startSize) {
		int maxHeight = (getHeight() - getPaddingTop() - getPaddingBottom());
		int maxWidth = (int) ((getWidth() - getPaddingLeft() - getPaddingRight()) * 0.95f);

		// nothing to fit into when there is no vertical space
		if (maxHeight <= 0)
			return;
		// One above startSize because the loop subtracts 1 before the first try.
		float textSize = startSize + 1;

		TextPaint paint = new TextPaint();
		paint.setTypeface(getTypeface());
		Layout layout;
		while (true) {
			textSize = textSize - 1;
			// Lower limit: if nothing above 1 sp fits, the loop stops at 1 and that size is
			// applied.
			if (textSize <= 1) {
				break;
			}
			paint.setTextSize(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP,
					textSize, getResources().getDisplayMetrics()));
			// Centered layout with spacing multiplier 1, no extra spacing and font padding
			// included, measured at 95% of the content width.
			layout = new StaticLayout(getText(), paint, maxWidth,
					Layout.Alignment.ALIGN_CENTER, 1, 0, true);
			if (layout.getHeight() <= maxHeight && layout.getLineCount() <= maxLines) {
				break;
			}
		}
		// setTextSize(float) uses sp, the same unit as the measurement above.
		tv.setTextSize(textSize);
		if (onTextSizeListener != null && textSize != startSize) {
			((TextSizeSynchronizer) onTextSizeListener).onTextSizeChanged(textSize);
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// getWidth and getHeight already report the new size here, so the fit uses the new bounds.
		fitTextSize(this, maxSize);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		fitTextSize(this, maxSize);
		super.onTextChanged(text, start, before, after);
	}

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
	}

	public void setOnTextSizeListener(OnTextSizeListener onTextSizeListener) {
		this.onTextSizeListener = onTextSizeListener;
	}

	public static interface OnTextSizeListener {

	}
}
