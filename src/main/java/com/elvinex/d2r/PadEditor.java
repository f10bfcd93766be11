package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Shared core of the in-game control editor. It owns the group moving/resizing, visibility,
 *  add/rename, the group-up toggle and the horizontal action row. A view supplies its items,
 *  storage keys and hints through configure()/setItems() and answers hit tests through Host. */
final class PadEditor {
    interface Host {
        void editChanged();
        void editClosed(boolean save);
        /** The item under (x,y), for selecting what to edit; null when nothing is there. */
        Item editHit(float x, float y);
    }

    /** Shared pref file. */
    static final String PREFS = "doom_controls";

    static final float SCALE_MIN = 0.5f, SCALE_MAX = 2.5f;

    /** A movable control. */
    static class Item {
        final String name;
        final String group;
        String title;             // editor title (may be null)
        String defLabel;          // default caption shown in the editor (may be null)
        boolean canRename;        // the rename action applies
        boolean noScale;          // fixed size: the scale actions skip it
        boolean defHidden;        // hidden by default
        boolean fixed;            // never hideable
        boolean square;
        String custom;            // user caption, or null = default
        float dx, dy, ps = 1f;    // own drag (screen fractions) and scale
        float x0, y0, r0;         // laid geometry (center/reference before any offset)
        float x, y, r;            // placed position and radius
        boolean hidden;           // hidden by the user
        RectF zone;               // a fixed screen area; when set, place() leaves the item alone

        Item(String name, String group) {
            this.name = name;
            this.group = group;
        }
    }

    private final View view;
    private final Host host;
    private final String tag;                      // frontend name for the log lines
    private Context ui;                            // localized into the editor's bars/dialogs
    /** String resources of the two hint lines (0 = none). */
    private int hintGrouped;
    private int hintSeparate;
    boolean split;                                 // each button moves alone (group off)
    boolean open;                                  // editor running
    private String offPrefix = "", itemPrefix = "", splitKey = "split";
    private List<? extends Item> items = new ArrayList<>();
    /** movable groups -> {offx, offy, scale}; offsets in FRACTIONS of the screen. */
    final Map<String, float[]> off = new HashMap<>();
    private final Map<String, float[]> centre = new HashMap<>();   // group -> live centre (place())
    // --- editor mechanics ---
    private Item sel;
    private int edPtr = -1, edPtr2 = -1, edBtnDown = -1;
    private float edX0, edY0, edD0, edPs0, edDx0, edDy0;
    private float[] edO0 = {0, 0, 1};
    // snapshot for revert-on-cancel (offsets + scales + per-button state)
    private final Map<String, float[]> savedOff = new HashMap<>();
    private float[][] savedItem = new float[0][];
    private String[] savedLabel = new String[0];

    // horizontal action row: [ - | + | SEPARATE/GROUPED | HIDE/SHOW | ADD | RENAME | RESET | CANCEL | SAVE ]
    private static final int ED_BUTTONS = 9, ED_HIDE = 3, ED_ADD = 4, ED_RENAME = 5;
    private final RectF[] edRects = new RectF[ED_BUTTONS];
    private final RectF selRect = new RectF();
    private final RectF tmpRect = new RectF();      // draw scratch
    private final float dp;
    // paints: reused, never allocated per frame
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    PadEditor(View view, Host host, String tag) {
        this.view = view;
        this.host = host;
        this.tag = tag;
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        dp = view.getResources().getDisplayMetrics().density;
        ui = view.getContext();   // configure() may replace it
    }

    // ---- wiring ----

    /** Device data for the current frontend: the context for localized captions, the storage
     *  key prefixes, the split pref key and the two hint string resources (0 = none). */
    void configure(Context uiContext, String offPrefix, String itemPrefix, String splitKey,
                   int hintGrouped, int hintSeparate) {
        this.ui = uiContext != null ? uiContext : view.getContext();
        this.offPrefix = offPrefix;
        this.itemPrefix = itemPrefix;
        this.splitKey = splitKey;
        this.hintGrouped = hintGrouped;
        this.hintSeparate = hintSeparate;
    }

    void setItems(List<? extends Item> list) {
        items = list;
        sel = null;
    }

    private SharedPreferences prefs() {
        return view.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String offKey(String group) {
        return offPrefix + group;
    }

    String itemKey(String name) {
        return itemPrefix + name;
    }

    String labelKey(String name) {
        return itemPrefix + name + "_lbl";
    }

    /** Every group in item order. */
    List<String> groups() {
        List<String> g = new ArrayList<>();
        // The first appearance fixes a group's place, so the order follows the items list.
        for (Item b : items)
            if (!g.contains(b.group)) g.add(b.group);
        return g;
    }

    /** Clamp a scale to the editor's range; NaN (a corrupted pref) reads as 1. */
    static float clampS(float s) {
        // Infinity clamps to SCALE_MAX; only NaN needs the explicit check.
        return Float.isNaN(s) ? 1f : Math.max(SCALE_MIN, Math.min(SCALE_MAX, s));
    }

    /** The group's offset/scale, or null = untouched. */
    float[] off(String group) {
        return off.get(group);
    }

    float gscale(String group) {
        float[] o = off.get(group);
        return o == null ? 1f : o[2];
    }

    /** The group's last-place()d centre. */
    float[] centre(String group) {
        return centre.get(group);
    }

    /** Read the movable-group offsets and every item's own drag/scale/visibility/caption from
     *  prefs. */
    void load(SharedPreferences p) {
        off.clear();
        for (String g : groups()) {
            String v = p.getString(offKey(g), null);
            if (v == null) continue;
            String[] parts = v.split(",");
            // A value with any other field count is skipped and leaves the group untouched.
            try {
                // x,y or x,y,scale
                if (parts.length == 2 || parts.length == 3)
                    off.put(g, new float[]{
                            Float.parseFloat(parts[0]),
                            Float.parseFloat(parts[1]),
                            parts.length == 3 ? clampS(Float.parseFloat(parts[2])) : 1f});
            } catch (NumberFormatException ignored) {
            }                       // a corrupt pref reads as untouched, never as a crash
        }
        for (Item b : items) {
            b.dx = 0;
            b.dy = 0;
            b.ps = 1;
            b.hidden = b.defHidden && !b.fixed;
            // Only renameable items read a stored caption; the others always keep null.
            b.custom = b.canRename ? PadEdit.clean(p.getString(labelKey(b.name), null)) : null;
            String v = p.getString(itemKey(b.name), null);
            if (v == null) continue;        // never touched this button: stays default
            String[] q = v.split(";");
            try {
                if (q.length >= 3) {
                    b.dx = Float.parseFloat(q[0]);
                    b.dy = Float.parseFloat(q[1]);
                    b.ps = clampS(Float.parseFloat(q[2]));
                    if (q.length >= 4)
                        b.hidden = "1".equals(q[3]) && !b.fixed;   // a fixed control is never hidden
                }
            } catch (NumberFormatException ignored) {
                // A partly parsed value falls back wholly to the defaults, so no half-applied
                // state remains.
                b.dx = 0;
                b.dy = 0;
                b.ps = 1;
                b.hidden = b.defHidden && !b.fixed;
            }
            // a zoned piece follows its zone only
            if (b.zone != null) {
                b.dx = 0;
                b.dy = 0;
                b.ps = 1;
            }
        }
        split = p.getBoolean(splitKey, false);
    }

    /** Persist only groups/items that are NOT at their defaults (reversible to stock). */
    void save() {
        SharedPreferences.Editor ed = prefs().edit();
        for (String g : groups()) {
            float[] o = off.get(g);
            if (o != null && (o[0] != 0 || o[1] != 0 || o[2] != 1))
                ed.putString(offKey(g), o[2] == 1 ? String.format(Locale.ROOT, "%.4f,%.4f", o[0], o[1])
                                                  : String.format(Locale.ROOT, "%.4f,%.4f,%.4f", o[0], o[1], o[2]));
            else
                ed.remove(offKey(g));            // back to default: leave no residue
        }
        for (Item b : items) {
            if (b.zone != null) {
                // hiding is the only persisted state of a zoned piece (its box is the device's);
                // one hidden by default keeps being shown only through a stored "0"
                if (b.hidden || b.defHidden) ed.putString(itemKey(b.name), b.hidden ? "0;0;1;1" : "0;0;1;0");
                else ed.remove(itemKey(b.name));
                continue;
            } else if (b.dx == 0 && b.dy == 0 && b.ps == 1 && b.hidden == (b.defHidden && !b.fixed))
                ed.remove(itemKey(b.name));
            else
                ed.putString(itemKey(b.name), String.format(Locale.ROOT, "%.5f;%.5f;%.4f;%d",
                        b.dx, b.dy, b.ps, b.hidden ? 1 : 0));
            if (b.custom == null) ed.remove(labelKey(b.name));
            else ed.putString(labelKey(b.name), b.custom);
        }
        ed.apply();
    }

    /** Drop every customization at once - in-memory only; the caller saves to persist the
     *  reset. */
    void clear() {
        off.clear();
        for (Item b : items) {
            b.dx = 0;
            b.dy = 0;
            b.ps = 1;
            b.hidden = b.defHidden && !b.fixed;
            b.custom = null;
        }
    }

    // ---- placement: re-derive every live position/radius from the item state + offsets ----

    /** @param w,h the area the offsets are fractions of. */
    void place(int w, int h) {
        // default group centres (hidden items still count: hiding never disturbs laid spots)
        Map<String, float[]> piv = new HashMap<>();
        for (Item b : items) {
            if (b.zone != null) continue;
            float[] s = piv.get(b.group);
            // The new accumulator is stored and used in one step: sum x, sum y, count.
            if (s == null) piv.put(b.group, s = new float[3]);
            s[0] += b.x0;
            s[1] += b.y0;
            s[2]++;
        }
        centre.clear();
        for (Map.Entry<String, float[]> en : piv.entrySet()) {
            float[] s = en.getValue();
            float[] o = off.get(en.getKey());
            centre.put(en.getKey(),
                    new float[]{s[0] / s[2] + (o == null ? 0 : o[0] * w),
                            s[1] / s[2] + (o == null ? 0 : o[1] * h)});
        }
        for (Item b : items) {
            if (b.zone != null) continue;
            float[] s = piv.get(b.group);
            float[] o = off.get(b.group);
            // Every non-zoned item added its group to piv in the first loop, so s is non-null and
            // s[2] is at least 1.
            float px = s[0] / s[2], py = s[1] / s[2];
            float gs = o == null ? 1 : o[2];
            // The group scales about its default centre (px,py), then shifts by the group offset.
            // Example: px=100, x0=140, dx=0.01, w=1000, gs=2 gives 100+(140+10-100)*2 = 200, plus
            // o[0]*w.
            float x = px + (b.x0 + b.dx * w - px) * gs;
            float y = py + (b.y0 + b.dy * h - py) * gs;
            if (o != null) {
                x += o[0] * w;
                y += o[1] * h;
            }
            b.x = x;
            b.y = y;
            b.r = b.r0 * b.ps * gs;
        }
    }

    // ---- open / close / hide / add / rename / hit-test ----

    void start() {
        open = true;
        sel = null;
        edBtnDown = -1;
        edPtr2 = -1;
        edPtr = -1;
        // snapshot the current geometry so cancel can revert to it
        savedOff.clear();
        for (Map.Entry<String, float[]> en : off.entrySet())
            savedOff.put(en.getKey(), en.getValue().clone());
        // The snapshot is by list index. close() reverts only the indices both lists share, in
        // case setItems() replaced the list meanwhile.
        savedItem = new float[items.size()][];
        savedLabel = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item b = items.get(i);
            savedItem[i] = new float[]{b.dx, b.dy, b.ps, b.hidden ? 1 : 0};
            savedLabel[i] = b.custom;
        }
        view.invalidate();
    }

    /** Confirm: the changed positions persist - or cancel: revert the geometry to the
     *  open-snapshot. */
    void close(boolean confirm) {
        // A second close is a no-op, so host callbacks fire once per open.
        if (!open) return;
        if (!confirm) {
            // CANCEL: moves, hides, renames and resets all revert to the snapshot
            off.clear();
            for (Map.Entry<String, float[]> en : savedOff.entrySet())
                off.put(en.getKey(), en.getValue().clone());
            for (int i = 0; i < items.size() && i < savedItem.length; i++) {
                Item b = items.get(i);
                float[] s = savedItem[i];
                b.dx = s[0];
                b.dy = s[1];
                b.ps = s[2];
                b.hidden = s[3] != 0;
                b.custom = i < savedLabel.length ? savedLabel[i] : null;
            }
        } else save();
        open = false;
        edBtnDown = -1;
        edPtr2 = -1;
        edPtr = -1;
        sel = null;
        // editChanged runs before editClosed, so the host sees the final (reverted or saved) state
        // before it is told the editor closed.
        host.editChanged();
        host.editClosed(confirm);
        view.invalidate();
    }

    /** Is the item part of the current selection?  Grouped mode selects the whole group;
     *  separate mode selects the single item. */
    boolean inSel(Item b) {
        return open && sel != null && (b == sel || (!split && b.group.equals(sel.group)));
    }

    boolean anySel() {
        return open && sel != null;
    }

    // ---- drag / scale ----

    private boolean selOne() {
        // A zoned item never uses its own dx/dy, so dragging it always moves its group offset.
        return sel != null && split && sel.zone == null;
    }

    private void grab(float x, float y) {
        edX0 = x;
        edY0 = y;
        float[] o = sel == null ? null : off.get(sel.group);
        // This is a copy, so the drag/pinch base stays the value at grab time.
        edO0 = o == null ? new float[]{0, 0, 1} : o.clone();
        if (sel != null) {
            edDx0 = sel.dx;
            edDy0 = sel.dy;
            edPs0 = sel.ps;
        }
    }

    private void moveTo(float x, float y) {
        int w = view.getWidth(), h = view.getHeight();
        // Before layout the width or height is 0; returning here keeps the divisions above from
        // producing infinities.
        if (w <= 0 || h <= 0 || sel == null) return;
        // place() gives VISUAL = center + (base - center)*gs, so an own shift of dx moves
        // the item by dx*w*gs
        float ddx = x - edX0, ddy = y - edY0;
        if (selOne()) {
            float gs = gscale(sel.group);
            // An own shift of dx moves the item by dx*w*gs on screen, so the finger delta is
            // divided by w*gs. Example: w=1000, gs=2, a 100 px drag adds 0.05, and 0.05*1000*2 =
            // 100 px.
            sel.dx = edDx0 + ddx / (w * gs);
            sel.dy = edDy0 + ddy / (h * gs);
        } else
            off.put(sel.group, new float[]{edO0[0] + ddx / w, edO0[1] + ddy / h, edO0[2]});
        host.editChanged();
    }

    /**
     * The factor applies to the snapshot from grab(), not to the live value. A pinch ratio d/edD0
     * measured on each move therefore never compounds.
     */
    private void scale(float f) {
        if (selOne())
            sel.ps = clampS(edPs0 * f);
        else if (sel != null && !sizeLocked(sel.group))
            off.put(sel.group, new float[]{edO0[0], edO0[1], clampS(edO0[2] * f)});
        host.editChanged();
    }

    /** Scale EVERY movable group at once about each group's own default centre.
     *  Size-locked groups (noScale) keep their size. */
    private void scaleAll(float f) {
        for (String g : groups()) {
            if (sizeLocked(g)) continue;
            float[] o = off.get(g);
            off.put(g, o == null
                    ? new float[]{0, 0, clampS(f)}
                    : new float[]{o[0], o[1], clampS(o[2] * f)});
        }
        host.editChanged();
    }

    /** One noScale member locks the size of its whole group. */
    private boolean sizeLocked(String g) {
        for (Item b : items) if (b.group.equals(g) && b.noScale) return true;
        return false;
    }

    // ---- visibility / add / rename ----

    private boolean canHide() {
        if (sel == null) return false;
        for (Item b : items)
            if (inSel(b) && !b.fixed) return true;
        return false;
    }

    /** The current selection is (fully) hidden - the HIDE button then reads SHOW. */
    private boolean selHidden() {
        if (sel == null) return false;
        boolean any = false;
        for (Item b : items)
            if (inSel(b) && !b.fixed) {
                // One visible hideable item makes the selection count as shown. A selection with
                // nothing hideable is never "hidden".
                if (!b.hidden) return false;
                any = true;
            }
        return any;
    }

    /** HIDE the whole selection; if it is already all hidden, SHOW it all. */
    private void toggleHide() {
        if (!canHide()) return;
        boolean hide = !selHidden();
        for (Item b : items) if (inSel(b) && !b.fixed) b.hidden = hide;
        host.editChanged();
    }

    private String title(Item b) {
        String d = b.title != null ? b.title : (b.defLabel != null ? b.defLabel : b.name);
        return b.custom != null ? b.custom + " (" + d + ")" : d;
    }

    /** ADD: bring back a HIDDEN button - those hidden by default first, then the others. A
     *  grouped button returns together with its group; under "every button on its own"
     *  movement each returns alone. */
    private void add() {
        List<Item> availBuf = new ArrayList<>();
        List<String> menuBuf = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // Two passes list buttons hidden by default ahead of the ones the user hid.
        for (int pass = 0; pass < 2; pass++)                // 0 = hidden by default, 1 = others
            for (Item b : items) {
                if (!b.hidden || b.fixed || b.defHidden != (pass == 0)) continue;
                // Zoned items and one-item groups are always listed alone. A group is listed once,
                // through its first hidden member.
                boolean grouped = !split && b.zone == null && groupSize(b.group) > 1;
                if (grouped) {
                    if (seen.contains(b.group)) continue;
                    seen.add(b.group);
                }
                availBuf.add(b);
                menuBuf.add(grouped ? groupTitle(b.group) : title(b));
            }
        PadEdit.addMenu(view.getContext(), ui.getString(R.string.pad_ed_add_title), menuBuf.toArray(new String[0]),
                ui.getString(R.string.pad_ed_add_none), i -> {
                    // The menu answer may arrive after the editor closed, or with an index outside
                    // the list.
                    if (!open || i < 0 || i >= availBuf.size()) return;
                    sel = availBuf.get(i);
                    // In split mode the selection is the picked item alone, so only it is shown
                    // again.
                    for (Item b : items) if (inSel(b) && !b.fixed) b.hidden = false;   // the whole group returns
                    Log.i("dm", "[java] " + tag + " layout editor: added " + sel.name);
                    host.editChanged();
                    view.invalidate();      // the shown button draws when the menu dismisses
                });
    }

    private int groupSize(String g) {
        int n = 0;
        for (Item b : items)
            if (b.group.equals(g)) n++;
        return n;
    }

    private String groupTitle(String g) {
        StringBuilder s = new StringBuilder();
        for (Item b : items)
            if (b.group.equals(g)) {
                if (s.length() > 0) s.append(' ');
                s.append(b.custom != null ? b.custom : (b.defLabel != null ? b.defLabel : b.name));
            }
        return s.toString();
    }

    private void rename() {
        Item b = sel;
        Context c = view.getContext();
        if (b == null || !b.canRename) {
            Toast.makeText(c, ui.getString(R.string.pad_ed_pick_first), Toast.LENGTH_SHORT).show();  // pick first
            return;
        }
        final String d = b.defLabel != null ? b.defLabel : b.name;
        PadEdit.rename(c, ui.getString(R.string.pad_ed_rename_title),
                ui.getString(R.string.pad_ed_rename_msg, PadEdit.MAX_LABEL, d),
                b.custom, d, ui.getString(R.string.pad_ed_ok), ui.getString(R.string.pad_ed_default), ui.getString(R.string.pad_ed_cancel),
                new PadEdit.Sink() {
                    @Override
                    public void use(String t) {
                        // The dialog can outlive the editor. A late answer must not change items
                        // after save or cancel.
                        if (!open) return;   // closed while the dialog was up: drop the result
                        b.custom = PadEdit.clean(t);
                        Log.i("dm", "[java] " + tag
                                + " layout editor: " + b.name + " label " + (b.custom == null ? "default" : "set"));
                        host.editChanged();
                        view.invalidate();          // the new caption redraws now, not on next touch
                    }
                });
    }

    // ---- action-row geometry + input ----

    private RectF button(int i) {
        float W = view.getWidth(), H = view.getHeight();
        float gap = 0.02f * H;
        // The width is capped by 0.17*H, or by the room left after a 32 dp margin and 8 gaps.
        // Example: W=2000, H=1000, dp=2 gives gap=20 and min(170, 197.3)=170, so total=1690 and
        // x0=155.
        float bw = Math.min(0.17f * H, (W - 32 * dp - 8 * gap) / ED_BUTTONS);
        float bh = 0.085f * H;
        float total = ED_BUTTONS * bw + 8 * gap;     // 9 equal buttons
        float x0 = (W - total) / 2f, y0 = 0.30f * H;
        // Rects are allocated once and reused on every draw and hit test.
        if (edRects[i] == null) edRects[i] = new RectF();
        edRects[i].set(x0 + i * (bw + gap), y0, x0 + i * (bw + gap) + bw, y0 + bh);
        return edRects[i];
    }

    private int buttonAt(float x, float y) {
        for (int i = 0; i < ED_BUTTONS; i++)
            if (button(i).contains(x, y)) return i;
        return -1;
    }

    /** Returns true when the editor closed (cancel or save). */
    private boolean action(int bt) {
        // The case numbers follow the row order listed above ED_BUTTONS.
        switch (bt) {
            case 7:
                close(false);
                return true;                        // cancel: revert + leave
            case 0:
            case 1:
                if (sel != null && !sel.noScale) {
                    // Re-anchoring with the current pointer keeps the drag base, but takes the
                    // current scale as the new base. Each tap then compounds 1.1 on the present
                    // size, not on the size at the last touch.
                    grab(edX0, edY0);
                    scale(bt == 1 ? 1.1f : 1f / 1.1f);
                } else
                    scaleAll(bt == 1 ? 1.1f : 1f / 1.1f);
                break;
            case 6:
                // RESET ALL: drop every customization at once. In-memory only; SAVE persists
                // the reset.
                clear();
                sel = null;
                host.editChanged();
                break;
            case ED_RENAME:
                view.post(this::rename);
                break;    // dialog outside the touch callback
            case ED_ADD:
                view.post(this::add);
                break;         // dialog outside the touch callback
            case ED_HIDE:
                toggleHide();
                break;       // SHOW when already hidden
            case 2:
                // This is written at once and start() does not snapshot it, so CANCEL leaves the
                // toggle as set.
                split = !split;
                prefs().edit().putBoolean(splitKey, split).apply();
                Log.i("dm", "[java] " + tag + " layout editor: "
                        + (split ? "every button on its own" : "groups move as one"));
                break;
            case 8:
            // An unknown index acts as SAVE.
            default:
                close(true);
                return true;                        // save: apply + persist + leave
        }
        return false;
    }

    /** Handles a touch while the editor is open; invalidates so the drags draw. */
    void touch(MotionEvent e) {
        int act = e.getActionMasked(), idx = e.getActionIndex(), id = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
            int bt = buttonAt(x, y);
            // A button press is taken only while no finger owns the editor. It fires on release
            // over the same button.
            if (bt >= 0 && edPtr < 0) {                // a new finger on an ACTION BUTTON:
                edBtnDown = bt;                        // remembered until the release
                edPtr = id;
            } else if (edPtr >= 0 && edBtnDown < 0 && edPtr2 < 0 && sel != null && !sel.noScale) {
                int i = e.findPointerIndex(edPtr);     // second finger: pinch this selection
                if (i >= 0) {
                    edD0 = (float) Math.hypot(x - e.getX(i), y - e.getY(i));
                    edPtr2 = id;
                    // Re-anchoring on the first finger lets the pinch scale from the values
                    // current at this moment.
                    grab(e.getX(i), e.getY(i));        // re-anchor on the first finger
                }
            } else if (edPtr < 0) {                    // first finger owns the drag
                sel = host.editHit(x, y);              // pick what to edit (null clears)
                edBtnDown = -1;
                // The drag is owned only when something was hit. Otherwise later moves do nothing.
                edPtr = sel != null ? id : -1;         // tapping EMPTY space picks up nothing
                if (sel != null) grab(x, y);
            }
        } else if (act == MotionEvent.ACTION_MOVE) {
            if (edPtr >= 0 && edBtnDown < 0 && sel != null) {
                int i1 = e.findPointerIndex(edPtr);    // INDEX of the edited pointer
                int i2 = edPtr2 >= 0 ? e.findPointerIndex(edPtr2) : -1;
                // A starting finger distance of 1 px or less would give a near-infinite ratio, so
                // such a pinch falls back to dragging.
                if (i1 >= 0 && i2 >= 0 && edD0 > 1) {
                    double d = Math.hypot(e.getX(i1) - e.getX(i2), e.getY(i1) - e.getY(i2));
                    scale((float) d / edD0);
                } else if (i1 >= 0)
                    moveTo(e.getX(i1), e.getY(i1));
            }
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP || act == MotionEvent.ACTION_CANCEL) {
            // Lifting only the pinch finger keeps the drag. The re-grab stops the position from
            // jumping back to the old anchor.
            if (act == MotionEvent.ACTION_POINTER_UP && id == edPtr2) {
                edPtr2 = -1;                          // lifted the pinch: re-grab position+scale
                int i1 = e.findPointerIndex(edPtr);   // so the one-finger drag continues smoothly
                if (i1 >= 0) grab(e.getX(i1), e.getY(i1));
            } else if (id == edPtr || act != MotionEvent.ACTION_POINTER_UP) {
                int bt = edBtnDown;
                edBtnDown = -1;
                edPtr2 = -1;
                edPtr = -1;
                // A cancelled gesture, or a release outside the pressed button, triggers nothing.
                if (bt >= 0 && act != MotionEvent.ACTION_CANCEL && bt == buttonAt(x, y))
                    if (action(bt)) return;
            }
        }
        view.invalidate();
    }

    // ---- paint ----

    /** Per-item alpha: selection bright, nonselected at least half, hidden items dimmed. */
    float alpha(Item b, float op) {
        // Example: op=0.3 for an unselected hidden item gives max(0.3,0.5)*0.4 = 0.2.
        return (inSel(b) ? 1f : Math.max(op, 0.5f)) * (b.hidden ? 0.4f : 1f);
    }

    /** A red diagonal strike through an item (south-west -> north-east). */
    void strike(Canvas c, float cx, float cy, float r) {
        line.setStrokeWidth(2 * dp);
        line.setColor(0xFFFF5050);
        line.setAlpha(224);
        float d = 0.75f * r;
        c.drawLine(cx - d, cy + d, cx + d, cy - d, line);
    }

    private void bounds(Item b, RectF out) {
        if (b.zone != null) out.set(b.zone);
        else out.set(b.x - b.r, b.y - b.r, b.x + b.r, b.y + b.r);
    }

    void draw(Canvas c) {
        boolean sh = selHidden(), ch = canHide(), cr = sel != null && sel.canRename;
        String[] lbl = {"\u2212", "+", ui.getString(split ? R.string.pad_ed_separate : R.string.pad_ed_grouped), ui.getString(sh ? R.string.pad_ed_show : R.string.pad_ed_hide), ui.getString(R.string.pad_ed_add), ui.getString(R.string.pad_ed_rename),
                ui.getString(R.string.pad_ed_reset), ui.getString(R.string.pad_ed_cancel), ui.getString(R.string.pad_ed_save)};
        float H = view.getHeight(), W = view.getWidth();
        line.setStrokeWidth(1.5f * dp);
        for (int i = 0; i < ED_BUTTONS; i++) {
            RectF r = button(i);
            // SAVE gets its own colour; a pressed button is highlighted.
            fill.setColor(i == edBtnDown ? 0xFF1FB6C9 : (i == 8 ? 0xE0157C8A : 0xD0202833));
            line.setColor(0xFF7FE3F0);
            float rad = r.height() / 2f;
            c.drawRoundRect(r, rad, rad, fill);
            c.drawRoundRect(r, rad, rad, line);
            float ts = 0.04f * H;
            text.setTextSize(ts);
            float tw = text.measureText(lbl[i]);
            // Example: a 300 px caption in a 170 px button scales the text by 153/300.
            if (tw > r.width() * 0.90f) {          // long captions shrink to fit
                ts *= r.width() * 0.90f / tw;
                text.setTextSize(ts);
            }
            text.setColor(0xFFFFFFFF);
            text.setAlpha(((i == ED_HIDE && !ch) || (i == ED_RENAME && !cr)) ? 96 : 255);   // HIDE/SHOW and RENAME need a pick
            // Shifting the baseline down by 0.35 of the text size roughly centres the glyphs
            // vertically.
            c.drawText(lbl[i], r.centerX(), r.centerY() + ts * 0.35f, text);
        }
        line.setStrokeWidth(2 * dp);
        selRect.setEmpty();                        // selection box = union of the SELECTED items
        if (sel != null)
            for (Item b : items)
                if (inSel(b)) {
                    bounds(b, tmpRect);
                    selRect.union(tmpRect);
                }
        if (!selRect.isEmpty()) {                  // nothing selected = no box
            line.setColor(0xFF7FE3F0);
            // A negative inset grows the box 4 dp past the selected items.
            selRect.inset(-4 * dp, -4 * dp);
            c.drawRoundRect(selRect, 12 * dp, 12 * dp, line);
        }
        // status line: how the selection moves
        int hintS = split ? hintSeparate : hintGrouped;
        String hintT = hintS != 0 ? ui.getString(hintS) : "";
        float hs = 0.032f * H;
        text.setTextSize(hs);
        float hw = text.measureText(hintT);
        if (hw > W * 0.96f) {
            hs *= W * 0.96f / hw;
            text.setTextSize(hs);
        }
        text.setColor(0xFFFFFFFF);
        text.setAlpha(220);
        // The hint sits 0.06*H below the action row.
        c.drawText(hintT, W / 2f, button(0).bottom + 0.06f * H, text);
    }
}
