/*
 * Turns Android touch events into a flat int array and passes it to JNI.onListenerResult, tagged
 * with two class values taken from SGE. A single static array sized for ten pointers is reused for
 * every event, so each call overwrites what the previous call wrote. Down and up report one
 * pointer, move reports up to ten, and cancel reports one sentinel ID. The method returns true for
 * every action.
 */
package jp.veltavia.sge;

import android.view.MotionEvent;

final class Touch {
    private Touch() {
    }

    private static       int[]  touchInfo;
    /**
     * The array holds 4 header slots plus 3 per pointer, so it has 4 + 10 * 3 = 34 ints.
     */
    private static final int    MAX_TOUCHINFO = 10;
    static {
        // クラスL/H, 種別, 件数 + (ID, X, Y) * 最大指数
        touchInfo = new int[4+MAX_TOUCHINFO*3];
    }

    public static boolean onTouchEvent(MotionEvent event, SGE sge) {
        int action  = event.getAction();
        int index   = event.getActionIndex();
        int pnum    = event.getPointerCount();
        // Extra pointers are dropped from move reports; with 12 fingers down, only pointer indexes
        // 0 to 9 are sent.
        if (pnum > MAX_TOUCHINFO) {
            pnum = MAX_TOUCHINFO;
        }
        int classL  = sge.getSysEventNativeClassL();
        int classH  = sge.getSysEventNativeClassH();
        // Masking strips the pointer-index bits, so a second finger's POINTER_DOWN lands in the
        // same case as DOWN.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            touchInfo[0] = classL;
            touchInfo[1] = classH;
            touchInfo[2] = JNI.OnTouchDown;
            touchInfo[3] = 1;
            // getActionIndex picks the finger that changed, for example index 1 when a second
            // finger lands. Its stable pointer ID is sent, not the index.
            touchInfo[4] = event.getPointerId(index);
            // The cast truncates, so an x of 12.7 becomes 12.
            touchInfo[5] = (int)event.getX(index);
            touchInfo[6] = (int)event.getY(index);
            JNI.onListenerResult(touchInfo);
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            touchInfo[0] = classL;
            touchInfo[1] = classH;
            touchInfo[2] = JNI.OnTouchUp;
            touchInfo[3] = 1;
            // Only the ID is written; slots 5 and 6 still hold the coordinates from an earlier
            // event.
            touchInfo[4] = event.getPointerId(index);
            JNI.onListenerResult(touchInfo);
            break;

        case MotionEvent.ACTION_MOVE:
            touchInfo[0] = classL;
            touchInfo[1] = classH;
            touchInfo[2] = JNI.OnTouchMove;
            touchInfo[3] = pnum;
            // p walks the triples from slot 4. With two pointers, slots 4 to 9 are filled and the
            // count is 2.
            for (int i = 0, p = 4; i < pnum; i++) {
                touchInfo[p++] = event.getPointerId(i);
                touchInfo[p++] = (int)event.getX(i);
                touchInfo[p++] = (int)event.getY(i);
            }
            JNI.onListenerResult(touchInfo);
            break;
        case MotionEvent.ACTION_CANCEL:
            Debug.logI("onTouchEvent : MotionEvent.ACTION_CANCEL");
            touchInfo[0] = classL;
            touchInfo[1] = classH;
            touchInfo[2] = JNI.OnTouchUp;
            touchInfo[3] = 1;
            //ACTION_CANCELはすべてのタッチIDを無効化する
            touchInfo[4] = Integer.MAX_VALUE;
            JNI.onListenerResult(touchInfo);
        default:
            break;
        }

        // Every action counts as handled, including ones not listed above.
        return true;
    }
}
