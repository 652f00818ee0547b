package runtime;

/** Told when an instance starts and stops. */
public interface RuntimeListener {
    void onStart();

    void onStop();
}
