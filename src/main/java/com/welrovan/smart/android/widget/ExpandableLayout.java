/*
 * Shows a vertical list of sections, each built as a nested vertical LinearLayout that holds a
 * header view inflated from parentLayout and a body view inflated from childLayout, both filled in
 * by the Renderer. Clicking a header toggles its body between VISIBLE and GONE, flips
 * Section.expanded and reports the new state through updateState. setRenderer must be called
 * before addSection, because a section added while renderer is null is stored but gets no views,
 * and expand and collapse assume that section index i is child view i of this layout.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpandableLayout extends LinearLayout {
    private int parentLayout;
    private int childLayout;
    /**
     * Entry i is expected to match child view i of this layout, and the wrapper at that index
     * holds the header at position 0 and the body at position 1.
     */
    private List<Section> sections;
    private Renderer renderer;
    private LayoutInflater layoutInflater;

    public ExpandableLayout(Context context) {
        super(context);
        init(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        sections = new ArrayList<>();
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * The layout ids and renderer apply only to sections added afterwards; views already built are
     * not rendered again.
     */
    public void setRenderer(int parentLayout, int childLayout, Renderer renderer) {
        this.parentLayout = parentLayout;
        this.childLayout = childLayout;
        this.renderer = renderer;
    }

    public void addSection(Section section) {
        sections.add(section);
        notifySectionAdded(section);
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * The position passed to the renderer is sections.size()-1, which is this section's index
     * because addSection appends before calling here; the third section added gets 2.
     */
    private void notifySectionAdded(final Section<?, ?> section) {
        if (renderer == null) return;

        final LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(VERTICAL);

        View parentView = layoutInflater.inflate(parentLayout, null);
        // The listener reads section.expanded at click time, so each click switches to the
        // opposite state.
        parentView.setOnClickListener(v -> {
            if (section.expanded) {
                collapse(section.parent);
            } else {
                expand(section.parent);
            }
            v.invalidate();
        });
        renderer.renderParent(parentView, section.parent, section.expanded, sections.size()-1);
        linearLayout.addView(parentView);

        Object childObject = section.children;
        View childView = layoutInflater.inflate(childLayout, null);
        renderer.renderChild(childView, childObject, sections.size()-1);
        // Sections start collapsed unless expanded was set to true before adding, since the field
        // defaults to false.
        childView.setVisibility(section.expanded ? VISIBLE : GONE);
        linearLayout.addView(childView);

        addView(linearLayout);
    }

    /**
     * Matches with equals and stops at the first hit, so when two sections have equal parents, a
     * click on either header opens the first of them.
     */
    private <P> void expand(P parent) {

        for (int i = 0; i < sections.size(); i++){
            Section<P, ?> section = sections.get(i);
            if (!parent.equals(section.parent)) continue;
            ViewGroup viewGroup = (ViewGroup) getChildAt(i);
            View childView = viewGroup.getChildAt(1);
            childView.setVisibility(VISIBLE);
            section.expanded = true;
            // Passes the header view so the renderer can redraw it, for example to change an arrow
            // for the new state.
            renderer.updateState(i, true, viewGroup.getChildAt(0));
            break;
        }
    }

    /**
     * Mirrors expand with the first-match rule and sets the body to GONE, which also removes the
     * space it took up.
     */
    private <P> void collapse(P parent) {

        for (int i = 0; i < sections.size(); i++){
            Section<P, ?> section = sections.get(i);
            if (!parent.equals(section.parent)) continue;
            ViewGroup viewGroup = (ViewGroup) getChildAt(i);
            section.expanded = false;
            View childView = viewGroup.getChildAt(1);
            childView.setVisibility(GONE);
            renderer.updateState(i, false, viewGroup.getChildAt(0));
            break;
        }
    }

    public static class Section<P, C> {
        public P parent;
        public C children;
        public boolean expanded = false;
    }

    /**
     * Position arguments are indexes into the section list, as computed when each section was
     * added.
     */
    public interface Renderer<P, C> {
        void renderParent(View view, P model, boolean isExpanded, int parentPosition);
        void renderChild(View view, C model, int parentPosition);
        void updateState(int parentPosition, boolean isExpanded, View view);
    }
}
