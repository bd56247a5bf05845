/*
 * Callback interface through which a finished task hands back its result string.
 */
package lorvano.updateforchromium;

public interface AsyncResponse {
    void processFinish(String output);
}
