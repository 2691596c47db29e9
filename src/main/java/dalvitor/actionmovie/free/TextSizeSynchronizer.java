/*
 * Keeps registered TextFitTextViews at one shared text size. When any view reports a size below
 * the current cap, the cap shrinks to that size and every registered view is set to it, so the cap
 * only ever decreases.
 */
package dalvitor.actionmovie.free;

import java.util.HashSet;

public class TextSizeSynchronizer implements TextFitTextView.OnTextSizeListener {
  private float maxSize;
  private HashSet<TextFitTextView> views = new HashSet<TextFitTextView>();
  
  public TextSizeSynchronizer(float maxSize) {
    this.maxSize = maxSize;
  }

  public void register(TextFitTextView view) {
    views.add(view);
    view.setMaxSize(maxSize);
    view.setOnTextSizeListener(this);
  }
  
  public void onTextSizeChanged(float textSize) {
    if (textSize < maxSize) {
      maxSize = textSize;
      for (TextFitTextView view : views) {
        view.setMaxSize(textSize);
        view.setTextSize(maxSize);
      }
    }
  }
}
