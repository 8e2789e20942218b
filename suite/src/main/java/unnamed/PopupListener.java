package unnamed;

/** Receives the answer of a yes/no popup. */
public interface PopupListener {
   void onChoice(boolean yes);
}
