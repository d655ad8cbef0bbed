package com.tornemex.antsonscreenfunnyjoke.iants;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws numbered drawable frames a_0 to a_316 over a transparent surface on its own thread, and
 * mirrors the sequence differently on each full pass.
 */
public class FieldSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{

    public SurfaceHolder surfaceHolder;
    public DrawThread drawThread;

    public long cycleStartTime = -1;
    public int frameIndex = -1;

    public int delayMode;
    public int delaySeconds;
    public long nextFrameTime;
    public int flipMode = 0;

    public Bitmap currentBitmap = null;
    public float antsScale = 0;

    public Resources resources;
    public Context context;

    public Matrix drawMatrix;
    public boolean isLandscape;

//----------------------------------------------------------------------------------------
    public FieldSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;

        // create a spot for the surface
        surfaceHolder = this.getHolder();

        // we want to know when it's created and destroyed
        surfaceHolder.addCallback(this);

        resources = context.getResources();

        // Keeps the surface above the window and lets cleared pixels stay transparent, so only the
        // ants show.
        setZOrderOnTop(true);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        drawMatrix = new Matrix();
    }

//----------------------------------------------------------------------------------------
    // called after creating
    public void surfaceCreated(SurfaceHolder holder)
    {
        // start the thread

        nextFrameTime = System.currentTimeMillis();

        // Mode 1 waits a fixed 10 s and mode 2 waits delaySeconds. Any other mode starts at once.
        // For example, delaySeconds 30 puts the first frame 30000 ms after creation.
        if (delayMode == 1)
            nextFrameTime += 10000;
        else if (delayMode == 2)
            nextFrameTime += delaySeconds * 1000;

        drawThread = new DrawThread();
        drawThread.running = true;
        drawThread.start();
    }

//----------------------------------------------------------------------------------------
    public class DrawThread extends Thread
    {
        public long lastRunTime = Long.MIN_VALUE;

        public volatile boolean running = false;

        /**
         * Each pass draws, then sleeps until nextFrameTime, then pads so that successive passes
         * start at least 55 ms apart.
         */
        public void run()
        {


            // основной цикл обработки. считает и выводит следующий кадр на экран
            while (running)
            {
                Canvas canvas = null;
                try
                {
                    // get handle to the canvas
                    canvas = surfaceHolder.lockCanvas(null);
                    if (canvas != null)
                        // lock the canvas for drawing
                        synchronized (surfaceHolder)
                        {
                            // draw on the canvas
                            drawFrame(canvas);
                        }
                }
                finally
                {
                    // unlock the canvas and let other stuff do its job
                    if (canvas != null)
                        surfaceHolder.unlockCanvasAndPost(canvas);
                }

                // Sampled after drawing, so the 55 ms pad includes draw time. A pass that started
                // at t and is now at t+20 sleeps 35 ms.
                long millis = System.currentTimeMillis();
                // waiting for the start delay to end
                if (millis < nextFrameTime)
                    try
                    {
                        Thread.sleep(nextFrameTime - millis);
                    }
                    catch (InterruptedException e)
                    {
                    }

                // waiting 55 milliseconds from previous cycle start
                if (lastRunTime != Long.MIN_VALUE && millis - lastRunTime < 55)
                    try
                    {
                        Thread.sleep(55 - (millis - lastRunTime));
                    }
                    catch (InterruptedException e)
                    {
                    }
                lastRunTime = System.currentTimeMillis();
            }
        }
    }

//----------------------------------------------------------------------------------------
    /**
     * called to draw the next frame
     *
     * @param canvas :  canvas for drawing
     */
    public void drawFrame(Canvas canvas)
    {
        int heightSide = getHeight();
        int widthSide = getWidth();

        // Cleared on every call, including during the start delay, so nothing is visible before
        // nextFrameTime.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (System.currentTimeMillis() < nextFrameTime)
            return;

        // initialization in the beginning of the cycle
        if (cycleStartTime == -1)
        {
            // record time of  aligned frames cycle
            cycleStartTime = System.currentTimeMillis();
        }

        // advance to the next frame
        frameIndex++;


        // Frames 0 to 316 make 317 per pass. Each wrap moves flipMode through 0, 1, 2, 3 and back
        // to 0.
        if (frameIndex > 316)
        {
            frameIndex = 0;
            cycleStartTime = System.currentTimeMillis();

            // change frame mode to the next one
            flipMode++;
            if (flipMode > 3)
                flipMode = 0;
        }

        if (frameIndex < 0)
            frameIndex = 0;

        String fullFrameName = "a_" + frameIndex;

        int imageResource = resources.getIdentifier(fullFrameName, "drawable", context.getPackageName());

        // закончить, если не удалось загрузить изображение (если спрайтов не хватило)
        currentBitmap = BitmapFactory.decodeResource(resources, imageResource);

        // A frame without a matching drawable leaves the canvas cleared for this tick.
        if (currentBitmap != null)
        {
            // width и height исходного изображения
            float sideX = currentBitmap.getWidth();
            float sideY = currentBitmap.getHeight();

            // заготовленная матрица для работы.
            drawMatrix.reset();

            // Pre-scaling about the bitmap centre mirrors in source pixels, before the view
            // scaling below is applied.
            switch (flipMode)
            {
                case 1:
                    // flip horizontal
                    drawMatrix.preScale(-1.0f, 1.0f, sideX / 2, sideY / 2);
                    break;
                case 2:
                    // flip vertical
                    drawMatrix.preScale(1.0f, -1.0f, sideX / 2, sideY / 2);
                    break;
                case 3:
                    // flip both
                    drawMatrix.preScale(-1.0f, -1.0f, sideX / 2, sideY / 2);
                    break;
            }

            if(isLandscape)
            {
                // scale the image to cover the whole view and center it
                float scale;

                // Picks the larger fit factor so the image covers the view, then enlarges by
                // antsScale. A 400x300 bitmap in an 800x480 view gives scale 2, which is 800x600,
                // and moveYside 60.
                if(sideX / widthSide > sideY / heightSide)
                    scale = heightSide / sideY * antsScale;
                else
                    scale = widthSide / sideX * antsScale;

                float spawnWidth = sideX * scale;
                float spawnHeight = sideY * scale;
                // Half the overflow on each side keeps the image centred.
                int moveXside = (int) (spawnWidth - widthSide) / 2;
                int moveYside = (int) (spawnHeight - heightSide) / 2;
                drawMatrix.postScale(scale, scale);
                drawMatrix.postTranslate(-moveXside, -moveYside);
            }
            else
            {
                // scale the image rotated by 90 degrees to cover the whole view and center it
                float scale;

                // The image is turned 90 degrees, so its width is matched against the view height.
                if(sideX / heightSide > sideY / widthSide)
                    scale = widthSide / sideY * antsScale;
                else
                    scale = heightSide / sideX * antsScale;

                float spawnWidth = sideX * scale;
                float spawnHeight = sideY * scale;

                int moveYside = (int) (spawnWidth - heightSide) / 2;
                int moveXside = (int) (spawnHeight - widthSide) / 2;

                drawMatrix.postScale(scale, scale);
                drawMatrix.postRotate(90);
                // Rotating about the origin puts the image left of x = 0. Shifting by widthSide +
                // moveXside brings its left edge to -moveXside, which centres it.
                drawMatrix.postTranslate(widthSide + moveXside, -moveYside);
            }
        }

        if (currentBitmap != null)
            canvas.drawBitmap(currentBitmap, drawMatrix, null);
    }

//----------------------------------------------------------------------------------------
    /**
     * set the ants scale
     *
     * @param deltaVal : size increase in percent
     */
    public void setAntsSize(int deltaVal)
    {
        // 0 gives 1.0 and 50 gives 1.5. MainActivity uses the same formula for the preview.
        antsScale = deltaVal / 100f + 1;
    }

//----------------------------------------------------------------------------------------
    // called after changing surface size
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // A square surface counts as portrait.
        if (width > height)
            isLandscape = true;
        else isLandscape = false;
    }

//----------------------------------------------------------------------------------------
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        drawThread.running = false;
        try
        {
            // Waits until the draw loop has exited, so nothing draws on the surface once this
            // callback returns.
            drawThread.join();
        }
        catch (InterruptedException e)
        {
        }

        drawThread = null;
        // call garbage collector if there is nothing to do else
        System.gc();
    }

//----------------------------------------------------------------------------------------
}
