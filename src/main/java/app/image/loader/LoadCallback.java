package app.image.loader;

/**
 * Told the path of the saved file when ImageSaver has written it.
 */
public interface LoadCallback
{
    void onComplete(String savedPath);
}
