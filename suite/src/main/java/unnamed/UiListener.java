package unnamed;

/**
 * Receives the commands of a view shown by the canvas.
 */
public interface UiListener {
   void onUiEvent(int viewId, int command);
}
