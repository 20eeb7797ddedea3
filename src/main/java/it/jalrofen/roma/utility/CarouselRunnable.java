/*
 * Moves a ViewPager back and forth between its first and last page, one step per run, and reposts
 * itself on the Handler every mDelay milliseconds, so it keeps going until it is removed from the
 * Handler.
 */
package it.jalrofen.roma.utility;

import android.os.Handler;
import android.support.v4.view.ViewPager;

public class CarouselRunnable implements Runnable {

    private ViewPager mViewPager;
    private int mListSize;
    private int mDelay;
    private Handler mHandler;
    private int currentDirection = NEXT;
    public static final int PREV = 0;
    public static final int NEXT = 1;

    public CarouselRunnable() {
    }

    public CarouselRunnable(Handler mHandler, ViewPager mViewPager, int mListSize, int mDelay) {
        this.mHandler = mHandler;
        this.mViewPager = mViewPager;
        this.mListSize = mListSize;
        this.mDelay = mDelay;
    }

    @Override
    public void run() {

        if (mViewPager.getCurrentItem() == mListSize-1) {
            currentDirection = PREV;
        }

        // With mListSize 3: from item 0 it goes to 1, then 2, where the direction turns to PREV,
        // then 1, then 0, where it turns to NEXT again.
        int currentItem = (currentDirection == NEXT) ? mViewPager.getCurrentItem() + 1 : mViewPager.getCurrentItem() - 1;
        if (currentItem == 0) {
            currentDirection = NEXT;
        } else if (currentItem == mListSize-1) {
            currentDirection = PREV;
        }
        mViewPager.setCurrentItem(currentItem);

        mHandler.postDelayed(this, mDelay);
    }

    public void setCurrentDirection(int currentDirection) {
        this.currentDirection = currentDirection;
    }
}
