package COM.elrorio.mailwidgets;

/**
 * This interface defines an interface for a local Session.
 *
 * @see JSSessionInterface
 */

public interface JSLocalSessionInterface extends JSSessionInterface {
    // no methods
}
