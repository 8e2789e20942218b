package se.vitamin.ui;

/** Gets the answer to a yes/no question popup. */
public interface QuestionListener {

	void response(boolean yes);
}
