/*
 * Names four status values below 100 and offers range checks on an int status.
 */
package download.task;

/**
 * 下载状态码
 */
@SuppressWarnings("WeakerAccess")
public class StatusCodes {

    public static final int STATUS_ON_QUEUE = 80;
    public static final int STATUS_INITIATING_CHUNKS = 90;
    public static final int STATUS_RUNNING = 92;
    public static final int STATUS_WAITING = 95;

    public static boolean isCode80(int status)
    {
        return status == STATUS_ON_QUEUE;
    }

    /**
     * STATUS_WAITING
     */
    public static boolean isCode95(int status)
    {
        return status == STATUS_WAITING;
    }
    public static boolean isWaiting(int status) {
        // True for 1 to 99 except 80, so 90, 92 and 95 count while 80 and 0 do not.
        return status > 0 && status < 100 && !isCode80(status);
    }
    public static boolean isInformational(int status)
    {
        // 100 to 199 inclusive; isSuccess covers 200 to 299, so isInformationalOrSuccess covers
        // 100 to 299.
        return status >= 100 && status < 200;
    }
    public static boolean isInformationalOrSuccess(int status)
    {
        return isInformational(status) || isSuccess(status);
    }
    public static boolean isSuccess(int status)
    {
        return status >= 200 && status < 300;
    }

}
