/*
 * Callback that receives one string result when an asynchronous task finishes.
 */
package vn.obbetia.skyworthservice.livechat247;

public interface IAsyncResponse {
    void processFinish(String output);
}
