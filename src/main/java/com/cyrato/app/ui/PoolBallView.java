/*
 * Draws one pool ball as a custom View: a drop shadow, a solid body (or a white body with a
 * colored band for ball 9), a white number disc with the centered number, and an optional overlay.
 * The overlay is a red cross when the ball is dead or a teal checkmark badge when it is pocketed.
 * The two state setters keep these states mutually exclusive, refresh the accessibility
 * description and request a redraw. The ball number indexes COLORS, so it must lie in 0..9.
 */
package com.cyrato.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class PoolBallView extends View {

    /**
     * Indexed by ball number, with entry 0 transparent. Ball 9 uses entry 9 for its stripe, not
     * its body.
     */
    private static final int[] COLORS = new int[] {
            Color.TRANSPARENT,
            Color.rgb(245, 196, 48),
            Color.rgb(34, 76, 173),
            Color.rgb(211, 48, 58),
            Color.rgb(92, 59, 145),
            Color.rgb(232, 112, 35),
            Color.rgb(17, 139, 98),
            Color.rgb(151, 35, 52),
            Color.rgb(24, 25, 27),
            Color.rgb(245, 174, 34)
    };

    /**
     * Shared by every shape in onDraw, so each step sets the style, color and stroke it needs
     * before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF stripeBounds = new RectF();
    /**
     * Each setter clears the other flag when it sets its own, so at most one of these two flags is
     * true.
     */
    private boolean pocketedSelection;
    private int ballNumber;
    private boolean dead;

    public PoolBallView(Context context) {
        this(context, 1);
    }

    public PoolBallView(Context context, int ballNumber) {
        super(context);
        this.ballNumber = ballNumber;
        setContentDescription("Ball " + ballNumber);
    }

    /**
     * The attributes are not read, so an inflated view shows ball 1.
     */
    public PoolBallView(Context context, AttributeSet attrs) {
        this(context, 1);
    }

    /**
     * Passing false leaves the pocketed flag unchanged.
     */
    public void setDead(boolean dead) {
        this.dead = dead;
        if (dead) {
            pocketedSelection = false;
        }
        updateContentDescription();
        invalidate();
    }

    public void setPocketedSelection(boolean pocketedSelection) {
        this.pocketedSelection = pocketedSelection;
        if (pocketedSelection) {
            dead = false;
        }
        updateContentDescription();
        invalidate();
    }

    /**
     * Until a setter runs, the description stays at the constructor's "Ball n" text.
     */
    private void updateContentDescription() {
        if (dead) {
            setContentDescription("Ball " + ballNumber + " selected as dead");
        } else if (pocketedSelection) {
            setContentDescription("Ball " + ballNumber + " selected as pocketed");
        } else {
            setContentDescription("Available ball " + ballNumber);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side keeps the ball inside the view; for example, 100x80 gives a radius of
        // 33.6 and a shadow offset of (2.8, 4).
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size * 0.42f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(85, 0, 0, 0));
        canvas.drawCircle(cx + size * 0.035f, cy + size * 0.05f, radius, paint);

        paint.setColor(ballNumber == 9 ? Color.rgb(246, 246, 242) : COLORS[ballNumber]);
        canvas.drawCircle(cx, cy, radius, paint);

        if (ballNumber == 9) {
            paint.setColor(COLORS[9]);
            // The band spans 0.38 of the radius above and below the center. Clipping the full
            // circle to it makes the band's ends follow the ball's outline.
            stripeBounds.set(cx - radius, cy - radius * 0.38f, cx + radius, cy + radius * 0.38f);
            canvas.save();
            canvas.clipRect(stripeBounds);
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        // The stroke width never drops below 1 pixel on tiny views.
        paint.setStrokeWidth(Math.max(1f, size * 0.025f));
        paint.setColor(Color.rgb(210, 213, 210));
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * 0.39f, paint);

        paint.setColor(Color.rgb(25, 27, 29));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.62f);
        paint.setFakeBoldText(true);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this centers the glyphs vertically; for example, ascent -20 and
        // descent 5 put the baseline at cy + 7.5.
        float textY = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(String.valueOf(ballNumber), cx, textY, paint);
        // Resets bold so later text drawn with this paint is not bold.
        paint.setFakeBoldText(false);

        if (dead) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Math.max(3f, size * 0.08f));
            paint.setColor(Color.rgb(233, 79, 79));
            // The arms reach 0.64√2 ≈ 0.91 of the radius along the diagonal, so the cross ends
            // inside the ball.
            float arm = radius * 0.64f;
            canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
            canvas.drawLine(cx + arm, cy - arm, cx - arm, cy + arm, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else if (pocketedSelection) {
            // Places the badge up and to the right of the center, overlapping the rim.
            float iconCx = cx + radius * 0.58f;
            float iconCy = cy - radius * 0.58f;
            float iconRadius = radius * 0.38f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(8, 127, 120));
            canvas.drawCircle(iconCx, iconCy, iconRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(2.5f, size * 0.055f));
            paint.setColor(Color.WHITE);
            // The checkmark is two strokes that meet at (-0.12, +0.42) of the badge radius.
            canvas.drawLine(
                    iconCx - iconRadius * 0.55f,
                    iconCy,
                    iconCx - iconRadius * 0.12f,
                    iconCy + iconRadius * 0.42f,
                    paint
            );
            canvas.drawLine(
                    iconCx - iconRadius * 0.12f,
                    iconCy + iconRadius * 0.42f,
                    iconCx + iconRadius * 0.62f,
                    iconCy - iconRadius * 0.48f,
                    paint
            );
            // Restores the cap and join that other shapes expect from the shared paint.
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
        }
    }
}
