package coil.base;

public final class R {

  public static final class id {

    private id() {
      // Prevent instantiation.
    }

    public static int coil_request_manager = 2131296305;
  }

  private R() {
    // Prevent instantiation.
  }
}
