package callbacks;

public interface SecondaryCallback {
}
