/*
 * Packs many unrelated one-argument functions into one vt0 implementation: the constructor stores
 * an integer kind and a target object, and invoke switches on kind to pick a branch that casts
 * target and the argument to the types that branch needs. Branches include formatting collection
 * and map elements while guarding self-reference, drawing a cached border, stepping a drag scroll
 * in whole units, describing text edit commands and launching an app. Side-effect branches return
 * jd3.a as a no-result value, and several others just forward to static methods of Android
 * classes. A kind with no case reaches the default branch, which passes the argument to target's
 * y.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;

import com.sytanex.nebulos.core.jak.JakActivity;
import com.sytanex.nebulos.core.otherm.OthermSetupActivity;
import com.sytanex.nebulos.core.primehack.jni.activities.AppLinkActivity;
import com.sytanex.nebulos.core.primehack.jni.features.input.ui.AdvancedMappingControlViewHolder;
import com.sytanex.nebulos.core.primehack.jni.features.input.ui.AdvancedMappingDialog;
import com.sytanex.nebulos.core.primehack.jni.features.input.ui.viewholder.InputMappingControlSettingViewHolder;
import com.sytanex.nebulos.core.primehack.jni.model.GameFile;
import com.sytanex.nebulos.core.primehack.jni.ui.main.MainPresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DispatchFunction implements vt0 {
    /**
     * Selects the invoke branch; values 0 through 28 have their own cases and any other value,
     * negative ones included, reaches the default.
     */
    public final int kind;
    /**
     * Context object that each branch casts to its own type; branches 7, 10, 11, 16, 17, 18 and 22
     * use only this and ignore the invoke argument.
     */
    public final Object target;

    public DispatchFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Casts are unchecked per branch, so a target or argument of the wrong type for the stored
     * kind throws ClassCastException.
     */
    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        // Stays null in every branch except 19, where it receives the position a drag step settles
        // on.
        sd1 nextPosition = null;
        Object target = this.target;
        // Read only by branch 20, which returns this true when its predicate target is null.
        boolean fallback = true;
        jd3 unit = jd3.a;
        switch (kind) {
            case 0: {
                b0 collection = (b0) target;
                // Identity check rather than equals, so a collection that contains itself prints a
                // marker instead of rendering itself again.
                if (obj == collection) {
                    return "(this Collection)";
                }
                return String.valueOf(obj);
            }
            case 1: {
                u42 map = (u42) target;
                Map.Entry entry = (Map.Entry) obj;
                StringBuilder sb = new StringBuilder();
                Object key = entry.getKey();
                // Key and value are checked separately by identity, so an entry mapping k to the
                // map itself renders as k=(this Map).
                if (key == map) {
                    key = "(this Map)";
                }
                sb.append(key);
                sb.append('=');
                Object value = entry.getValue();
                if (value == map) {
                    value = "(this Map)";
                }
                sb.append(value);
                return sb.toString();
            }
            case 2: {
                q4 node = (q4) target;
                t33 receiver = (t33) obj;
                node.u.invoke(receiver, b61.u(node, l7.b));
                return unit;
            }
            // This case and several below are thin adapters: they cast target and argument and
            // return the result of a static method on the target's class unchanged.
            case 3:
                return AdvancedMappingControlViewHolder.b((AdvancedMappingControlViewHolder) target, (Integer) obj);
            case 4:
                return AdvancedMappingDialog.c((AdvancedMappingDialog) target, (Integer) obj);
            case 5: {
                ty1 handleSource = (ty1) target;
                np2 semantics = (np2) obj;
                semantics.a(uo2.a, new to2(yx0.Cursor, handleSource.a(), so2.Middle, true));
                return unit;
            }
            case 6:
                return AppLinkActivity.g((AppLinkActivity) target, (Boolean) obj);
            case 7: {
                vl source = (vl) target;
                // Builds a new i4 from tag 3 and the target, ignoring the argument; branches 16
                // and 17 do the same with tags 6 and 8.
                return new i4(3, source);
            }
            case 8: {
                jn borderNode = (jn) target;
                tq cacheScope = (tq) obj;
                float borderWidth = borderNode.v;
                up drawResult;
                // A border is drawn only when the scaled width is non-negative and cu2.b of the
                // size is positive; otherwise the outer else returns a result built from hd(2).
                if (cacheScope.b() * borderWidth >= 0.0f && cu2.b(cacheScope.e.d()) > 0.0f) {
                    float strokeWidth;
                    // A width that dd0.b treats as zero falls back to a stroke of 1.0 instead of
                    // 0; any other width is scaled and rounded up, so 1.5 at scale 2.2 gives
                    // ceil(3.3) = 4.
                    if (dd0.b(borderNode.v, 0.0f)) {
                        strokeWidth = 1.0f;
                    } else {
                        strokeWidth = (float) Math.ceil(cacheScope.b() * borderNode.v);
                    }
                    // The stroke is capped at half of cu2.b(size), rounded up: with a value of 7
                    // the cap is ceil(3.5) = 4, so a stroke of 6 drops to 4.
                    float min = Math.min(strokeWidth, (float) Math.ceil(cu2.b(cacheScope.e.d()) / 2.0f));
                    // Half the clamped stroke is used for both coordinates of the inset origin, so
                    // the stroke's centre line sits that far inside the edges.
                    float halfStroke = min / 2.0f;
                    // Two floats packed into one long: first value in the high 32 bits, second in the low 32 bits.
                    long topLeft = (long) Float.floatToRawIntBits(halfStroke) << 32 | Float.floatToRawIntBits(halfStroke) & 0xffffffffL;
                    // Width and height are unpacked from the size's high and low halves and each
                    // shrinks by the full stroke, so 100 by 40 with min 4 gives an inset size of
                    // 96 by 36.
                    float insetWidth = Float.intBitsToFloat((int) (cacheScope.e.d() >> 32)) - min;
                    float insetHeight = Float.intBitsToFloat((int) (cacheScope.e.d() & 0xffffffffL)) - min;
                    long insetWidthBits = Float.floatToRawIntBits(insetWidth);
                    long insetSize = Float.floatToRawIntBits(insetHeight) & 0xffffffffL | insetWidthBits << 32;
                    float doubleStroke = min * 2.0f;
                    // When two strokes exceed cu2.b(size) the ring would close up, and each
                    // outline type below takes its filled variant instead of a stroked one.
                    boolean fillArea = doubleStroke > cu2.b(cacheScope.e.d());
                    // Gets the node's outline for this size and layout direction; the instanceof
                    // chain handles w12, y12 and x12 and sends any other type to f.d().
                    jf1 outline = borderNode.x.a(cacheScope.e.d(), cacheScope.e.getLayoutDirection(), cacheScope);
                    if (outline instanceof w12) {
                        cw2 brush = borderNode.w;
                        w12 genericOutline = (w12) outline;
                        k9 outlinePath = genericOutline.a;
                        // In fill mode the outline path goes straight to the cache scope, with no
                        // offscreen bitmap.
                        if (fillArea) {
                            drawResult = cacheScope.a(new q(5, genericOutline, brush));
                        } else {
                            int bitmapConfig;
                            xm colorFilter;
                            // With a brush the bitmap uses config 1 and a color filter made from
                            // the brush colour; without one it uses config 0 and no filter.
                            if (brush != null) {
                                long color = gx.b(1.0f, brush.a);
                                colorFilter = new xm(color, 5);
                                bitmapConfig = 1;
                            } else {
                                bitmapConfig = 0;
                                colorFilter = null;
                            }
                            zd2 bounds = outlinePath.c();
                            float top = bounds.b;
                            float left = bounds.a;
                            // The fn cache is created on first use and kept on the node, so its
                            // path, bitmap, canvas and draw scope are reused by later calls.
                            if (borderNode.u == null) {
                                borderNode.u = new fn();
                            }
                            fn cache = borderNode.u;
                            k9 borderPath = cache.d;
                            if (borderPath == null) {
                                borderPath = m9.a();
                                cache.d = borderPath;
                            }
                            borderPath.e();
                            float rectLeft = bounds.a;
                            float rectBottom = bounds.d;
                            float rectRight = bounds.c;
                            float rectTop = bounds.b;
                            // NaN edges are reported through m9.b before the rectangle is set.
                            if (Float.isNaN(rectLeft) || Float.isNaN(rectTop) || Float.isNaN(rectRight) || Float.isNaN(rectBottom)) {
                                m9.b("Invalid rectangle, make sure no value is NaN");
                            }
                            if (borderPath.b == null) {
                                borderPath.b = new RectF();
                            }
                            RectF rectF = borderPath.b;
                            rectF.set(rectLeft, rectTop, rectRight, rectBottom);
                            Path path = borderPath.a;
                            RectF addedRect = borderPath.b;
                            // The outline's bounding rectangle is added counter-clockwise, then
                            // borderPath.d combines the outline path into it with operation 0; the
                            // scaled second pass below fills this path.
                            path.addRect(addedRect, Path.Direction.CCW);
                            borderPath.d(borderPath, outlinePath, 0);
                            jf2 bitmapRef = new jf2();
                            int bitmapWidth = (int) (float) Math.ceil(bounds.c - left);
                            // The bitmap size is the bounds rounded up and packed as width high,
                            // height low, so bounds from 10.2 to 30.5 across give a width of
                            // ceil(20.3) = 21.
                            long bitmapSize = (int) (float) Math.ceil(bounds.d - top) & 0xffffffffL | (long) bitmapWidth << 32;
                            fn bitmapCache = borderNode.u;
                            q8 bitmap = bitmapCache.a;
                            y5 canvas = bitmapCache.b;
                            n11 currentConfig = bitmap != null ? new n11(bitmap.a()) : null;
                            boolean configCompatible;
                            // A cached bitmap counts as compatible when its config value is 0 or
                            // equals the requested config; with no bitmap, both configs are null
                            // and the result is false.
                            if (currentConfig == null || currentConfig.a != 0) {
                                n11 existingConfig = bitmap != null ? new n11(bitmap.a()) : null;
                                configCompatible = existingConfig != null && bitmapConfig == existingConfig.a;
                            } else {
                                configCompatible = true;
                            }
                            // Bitmap and canvas are rebuilt only when one is missing, the needed
                            // size exceeds the cached bitmap in either dimension, or the config is
                            // incompatible, so a larger cached bitmap is reused.
                            if (bitmap == null || canvas == null
                                    || (int) (bitmapSize >> 32) > bitmap.a.getWidth()
                                    || (int) (bitmapSize & 0xffffffffL) > bitmap.a.getHeight()
                                    || !configCompatible) {
                                bitmap = fl3.b((int) (bitmapSize >> 32), (int) (bitmapSize & 0xffffffffL), bitmapConfig);
                                bitmapCache.a = bitmap;
                                canvas = b02.a(bitmap);
                                bitmapCache.b = canvas;
                            }
                            xr drawScope = bitmapCache.c;
                            if (drawScope == null) {
                                drawScope = new xr();
                                bitmapCache.c = drawScope;
                            }
                            tg drawContext = drawScope.f_2;
                            wr drawParams = drawScope.e;
                            long drawSize = fl3.L(bitmapSize);
                            ua1 layoutDirection = cacheScope.e.getLayoutDirection();
                            ue0 scope = drawScope;
                            ka0 previousDensity = drawParams.a;
                            ua1 previousLayoutDirection = drawParams.b;
                            vr previousCanvas = drawParams.c;
                            long previousSize = drawParams.d;
                            // The draw parameters are saved and then pointed at the offscreen
                            // canvas and size, and they are restored once drawing is done.
                            drawParams.a = cacheScope;
                            drawParams.b = layoutDirection;
                            drawParams.c = canvas;
                            drawParams.d = drawSize;
                            // l() here and i() after drawing bracket all the offscreen work on the
                            // canvas.
                            canvas.l();
                            // Paints the whole drawSize area with gx.b before drawing, since the
                            // bitmap may hold content from an earlier call.
                            ue0.F(scope, gx.b, drawSize, 58);
                            // Translating by minus the bounds origin maps the outline's top-left
                            // corner to the bitmap's (0,0); the finally block translates back by
                            // the opposite amount.
                            float translateLeft = -left;
                            float translateTop = -top;
                            ((up) drawContext.e).A(translateLeft, translateTop);
                            try {
                                // First pass strokes the outline with doubleStroke, twice the
                                // clamped width.
                                ue0.u(scope, genericOutline.a, brush, 0.0f, new az2(doubleStroke, 0.0f, 0, 0, 30), 52);
                                // Each scale factor grows the drawing by one unit along its axis,
                                // so a width of 20 gives 21/20 = 1.05, and both are applied about
                                // the pivot from scope.V().
                                float scaleX = (Float.intBitsToFloat((int) (scope.d() >> 32)) + 1.0f) / Float.intBitsToFloat((int) (scope.d() >> 32));
                                float scaleY = (Float.intBitsToFloat((int) (scope.d() & 0xffffffffL)) + 1.0f) / Float.intBitsToFloat((int) (scope.d() & 0xffffffffL));
                                long pivot = scope.V();
                                // The transform state is saved before scaling and restored in
                                // finally, so the scale affects only the borderPath fill.
                                long savedSize = drawContext.A();
                                drawContext.t().l();
                                try {
                                    ((up) drawContext.e).z(scaleX, scaleY, pivot);
                                    ue0.u(scope, borderPath, brush, 0.0f, null, 28);
                                } finally {
                                    drawContext.t().i();
                                    drawContext.O(savedSize);
                                }
                            } finally {
                                ((up) drawContext.e).A(-translateLeft, -translateTop);
                            }
                            canvas.i();
                            drawParams.a = previousDensity;
                            drawParams.b = previousLayoutDirection;
                            drawParams.c = previousCanvas;
                            drawParams.d = previousSize;
                            // prepareToDraw is the Android Bitmap call that readies pixel data
                            // before the bitmap is drawn.
                            bitmap.a.prepareToDraw();
                            bitmapRef.e = bitmap;
                            // The result draws the cached bitmap using the bounds, bitmap holder,
                            // size and filter captured here.
                            drawResult = cacheScope.a(new in(bounds, bitmapRef, bitmapSize, colorFilter, 0));
                        }
                    } else if (outline instanceof y12) {
                        cw2 brush = borderNode.w;
                        oi2 roundRect = ((y12) outline).a;
                        // When nn1.x holds, hn draws the rounded rect directly from the fill flag
                        // and the precomputed inset origin and size; otherwise a path is built.
                        if (nn1.x(roundRect)) {
                            long cornerRadius = roundRect.e;
                            az2 stroke = new az2(min, 0.0f, 0, 0, 30);
                            drawResult = cacheScope.a(new hn(fillArea, brush, cornerRadius, halfStroke, min, topLeft, insetSize, stroke));
                        } else {
                            if (borderNode.u == null) {
                                borderNode.u = new fn();
                            }
                            fn cache = borderNode.u;
                            k9 borderPath = cache.d;
                            if (borderPath == null) {
                                borderPath = m9.a();
                                cache.d = borderPath;
                            }
                            borderPath.e();
                            k9.b(borderPath, roundRect);
                            // Outside fill mode, an inner rounded rect inset by min on each side
                            // is combined into the outer path: a width of 100 with min 4 gives an
                            // inner span from 4 to 96, with each corner radius passed through
                            // ki2.P with min.
                            if (!fillArea) {
                                k9 innerPath = m9.a();
                                float innerRight = roundRect.c - roundRect.a - min;
                                float innerBottom = roundRect.d - roundRect.b - min;
                                long firstCorner = ki2.P(min, roundRect.e);
                                long secondCorner = ki2.P(min, roundRect.f);
                                long fourthCorner = ki2.P(min, roundRect.h);
                                long thirdCorner = ki2.P(min, roundRect.g);
                                k9.b(innerPath, new oi2(min, min, innerRight, innerBottom, firstCorner, secondCorner, thirdCorner, fourthCorner));
                                borderPath.d(borderPath, innerPath, 0);
                            }
                            drawResult = cacheScope.a(new q(4, borderPath, brush));
                        }
                    } else if (outline instanceof x12) {
                        cw2 brush = borderNode.w;
                        // For a rect outline, fill mode uses the zero origin, the full size and
                        // style zm0.v, and stroke mode uses the half-stroke origin, the inset size
                        // and a stroke of width min.
                        long rectTopLeft = fillArea ? 0L : topLeft;
                        long rectSize = fillArea ? cacheScope.e.d() : insetSize;
                        t61 style = fillArea ? zm0.v : new az2(min, 0.0f, 0, 0, 30);
                        drawResult = cacheScope.a(new gn(brush, rectTopLeft, rectSize, style));
                    } else {
                        // An outline of any other type goes to f.d() and the result is null.
                        f.d();
                        drawResult = null;
                    }
                } else {
                    drawResult = cacheScope.a(new hd(2));
                }
                return drawResult;
            }
            case 9: {
                tx2 recordsState = (tx2) target;
                yv current = (yv) obj;
                List records = (List) recordsState.getValue();
                // Gathers the id of every GameRecord in the state; duplicate ids collapse in the
                // set.
                ArrayList ids = new ArrayList(ax.W(records, 10));
                for (GameRecord record : (Iterable<GameRecord>) records) {
                    ids.add(Long.valueOf(record.id));
                }
                Set set = zw.G0(ids);
                // Returns a copy of current from yv.a in which the id set, wrapped in yo2, fills
                // the second slot, with the null slots and 11 passed as given.
                return yv.a(current, null, new yo2(set), null, 11);
            }
            case 10: {
                vb0 owner = (vb0) target;
                // Only sets the owner's o flag; the argument is ignored.
                owner.o = true;
                return unit;
            }
            case 11: {
                gj1 action = (gj1) target;
                // Runs the stored action with no arguments and returns the unit value in place of
                // any result.
                action.invoke();
                return unit;
            }
            case 12: {
                qg0 current = (qg0) target;
                qg0 command = (qg0) obj;
                // Marks the current command with " > " and indents every other one by three spaces
                // so the entries line up.
                String prefix = current == command ? " > " : "   ";
                String description;
                if (command instanceof gy) {
                    // Commit and composing commands report only the text length, never the text
                    // itself.
                    StringBuilder builder = new StringBuilder("CommitTextCommand(text.length=");
                    gy commit = (gy) command;
                    builder.append(commit.a.f.length());
                    builder.append(", newCursorPosition=");
                    description = dw2.l(builder, commit.b, ')');
                } else if (command instanceof jq2) {
                    StringBuilder builder = new StringBuilder("SetComposingTextCommand(text.length=");
                    jq2 composing = (jq2) command;
                    builder.append(composing.a.f.length());
                    builder.append(", newCursorPosition=");
                    description = dw2.l(builder, composing.b, ')');
                } else if (command instanceof iq2) {
                    description = ((iq2) command).toString();
                } else if (command instanceof fa0) {
                    description = ((fa0) command).toString();
                } else if (command instanceof ga0) {
                    description = ((ga0) command).toString();
                } else if (command instanceof kq2) {
                    description = ((kq2) command).toString();
                } else if (command instanceof en0) {
                    description = "FinishComposingTextCommand()";
                } else if (command instanceof ea0) {
                    description = "DeleteAllCommand()";
                } else {
                    // Unknown command types are named by their class name from kf2.a, or by a
                    // placeholder when that name is null.
                    String className = kf2.a(command.getClass()).c();
                    description = "Unknown EditCommand: ".concat(className == null ? "{anonymous EditCommand}" : className);
                }
                return prefix.concat(description);
            }
            case 13: {
                jq0 resolver = (jq0) target;
                bc3 request = (bc3) obj;
                // Resolves a copy of the request whose first field is null and whose other four
                // fields are kept, then returns the resolved value.
                return resolver.a(new bc3(null, request.b, request.c, request.d, request.e)).getValue();
            }
            case 14:
                return InputMappingControlSettingViewHolder.d((InputMappingControlSettingViewHolder) target, (Integer) obj);
            case 15:
                return JakActivity.f((JakActivity) target, (String) obj);
            case 16: {
                pc1 source = (pc1) target;
                return new i4(6, source);
            }
            case 17: {
                vc1 source = (vc1) target;
                return new i4(8, source);
            }
            case 18:
                // Returns the target unchanged, whatever the argument.
                return target;
            case 19: {
                be1 state = (be1) target;
                // The incoming delta is negated here, and the consumed amount is negated again on
                // return.
                float delta = -((Float) obj).floatValue();
                float consumed = 0.0f;
                // Proceeds only if the direction is allowed: a negative delta needs state.c() and
                // a positive one needs state.a(); otherwise nothing is consumed and -0.0 is
                // returned.
                if ((!(delta < 0.0f) || state.c()) && (!(delta > 0.0f) || state.a())) {
                    if (!(Math.abs(state.h) <= 0.5f)) {
                        // Reports through z31.c when a drag starts with more than half a unit
                        // still pending.
                        z31.c("entered drag with non-zero pending scroll");
                    }
                    state.d = true;
                    state.h += delta;
                    // Amounts of half a unit or less stay pending in h until later calls push them
                    // past the threshold, so 0.3 followed by 0.3 moves on the second call.
                    if (Math.abs(state.h) > 0.5f) {
                        float pending = state.h;
                        int rounded = Math.round(pending);
                        // The pending amount is rounded to whole units, so 3.4 becomes a step of
                        // 3.
                        sd1 candidate = ((sd1) state.f_2.getValue()).f(rounded, !state.b);
                        if (candidate != null) {
                            sd1 secondary = state.c;
                            // A secondary position must move by the same step; if it cannot,
                            // nextPosition stays null and the fallback runs even though the
                            // primary candidate exists.
                            if (secondary != null) {
                                sd1 movedSecondary = secondary.f(rounded, true);
                                if (movedSecondary != null) {
                                    state.c = movedSecondary;
                                    nextPosition = candidate;
                                }
                            } else {
                                nextPosition = candidate;
                            }
                        }
                        if (nextPosition != null) {
                            state.g(nextPosition, state.b, true);
                            state.w.setValue(unit);
                            state.k(pending - state.h, nextPosition);
                        } else {
                            // With no valid move, the listener is notified and k is given the
                            // pending change with the current position from state.j().
                            ib1 listener = state.l;
                            if (listener != null) {
                                listener.k();
                            }
                            state.k(pending - state.h, state.j());
                        }
                    }
                    // Any leftover above half a unit is taken out of the consumed amount and
                    // cleared: a delta of 3.4 leaving h at 1.4 consumes 2.0, while a leftover of
                    // 0.4 stays pending and all 3.4 counts as consumed.
                    if (!(Math.abs(state.h) <= 0.5f)) {
                        delta -= state.h;
                        state.h = 0.0f;
                    }
                    consumed = delta;
                }
                return Float.valueOf(-consumed);
            }
            case 20: {
                xk2 predicate = (xk2) target;
                // A null predicate accepts every argument by returning true.
                return predicate != null ? predicate.b(obj) : fallback;
            }
            case 21:
                return MainPresenter.r((MainPresenter) target, (GameFile[]) obj);
            case 22:
                ((bu1) target).b(null);
                return unit;
            case 23: {
                Context context = (Context) target;
                LauncherApp app = (LauncherApp) obj;
                try {
                    // Launches the app's component as a main launcher activity; any throwable,
                    // such as ActivityNotFoundException, is swallowed, so this branch returns the
                    // unit value either way.
                    context.startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").setComponent(app.component).addFlags(270532608));
                } catch (Throwable ignored) {
                }
                return unit;
            }
            case 24:
                return OthermSetupActivity.Companion.a((PrepareException) target, (OthermSetupActivity) obj);
            case 25:
                return OthermSetupActivity.Companion.g((Throwable) target, (OthermSetupActivity) obj);
            case 26: {
                bq2 descriptor = (bq2) target;
                int index = (Integer) obj;
                // Renders one entry as e(index), a colon, then b() of the descriptor from
                // i(index).
                return descriptor.e(index) + ": " + descriptor.i(index).b();
            }
            case 27: {
                jf2 collected = (jf2) target;
                za3 node = (za3) obj;
                ad1 layoutNode = ((bb3) node).s;
                List list = (List) collected.e;
                if (list != null) {
                    list.add(layoutNode);
                } else {
                    // On first use the list is created by q70.H holding only this node's s; later
                    // calls append to it.
                    list = q70.H(new ad1[]{layoutNode});
                }
                collected.e = list;
                // Skips this node's subtree while the traversal goes on elsewhere, so nested
                // matches inside it are not collected.
                return ya3.SkipSubtreeAndContinueTraversal;
            }
            case 28: {
                za2 source = (za2) target;
                np2 semantics = (np2) obj;
                // Adds a jp2.c semantics entry only when the source value is positive; zero or a
                // negative value adds nothing.
                if (source.a.a() > 0.0f) {
                    semantics.a(jp2.c, new na2(source.a.a(), new jv(1.0f)));
                }
                return unit;
            }
            default: {
                // Reached by every kind outside 0 to 28, and passes the argument to target.y.
                x00 receiver = (x00) target;
                receiver.y(obj);
                return unit;
            }
        }
    }

    public DispatchFunction(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
    }
}
