/*
 * Adapts a HeaderIdAdapter into a StickyHeaderAdapter by splitting its positions into sections,
 * one per distinct header id. Item calls pass straight through to the source. Section calls read a
 * Section array that is built at construction and rebuilt whenever the source reports a change,
 * after which this adapter notifies its own observers.
 */
package com.iqiyi.amoeba.filepicker.stickygridheaders;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedGridAdapter extends BaseAdapter implements StickyHeaderAdapter {

    /**
     * Sections are ordered by the first position at which each header id appears.
     */
    private Section[] sections;
    private HeaderIdAdapter sourceAdapter;

    public GroupedGridAdapter(HeaderIdAdapter sourceAdapter) {
        super();
        this.sourceAdapter = sourceAdapter;
        sourceAdapter.registerDataSetObserver(new SectionChangeObserver());
        sections = buildSections(sourceAdapter);
    }

    @Override
    public int getSectionCount() {
        return sections.length;
    }

    @Override
    public int getSectionSize(int section) {
        return sections[section].getItemCount();
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
    	// The header is the source's header view at the section's first position.
    	return sourceAdapter.getHeaderView(sections[section].getPosition(), convertView, parent);
    }

    /**
     * Example: header ids [5, 5, 7] give sections (start 0, count 2) and (start 2, count 1). The
     * count includes every position with that id, so start plus count describes a single
     * contiguous run only when equal ids are adjacent.
     */
    protected Section[] buildSections(HeaderIdAdapter adapter) {
        Map<Long, Section> sectionMap = new HashMap<Long, Section>();
        List<Section> sectionArray = new ArrayList<Section>();
        for (int i = 0; i < adapter.getCount(); i++) {
            long sectionId = adapter.getHeaderId(i);
            Section section = sectionMap.get(sectionId);
            if (section == null) {
                section = new Section(i);
                sectionArray.add(section);
            }
            section.increment();
            sectionMap.put(sectionId, section);
        }
        Section[] sections = new Section[sectionArray.size()];
        return sectionArray.toArray(sections);
    }

    @Override
    public int getCount() {
        return sourceAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return sourceAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return sourceAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return sourceAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return sourceAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return sourceAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return sourceAdapter.hasStableIds();
    }

    /**
     * Records where a header's items start in the source and how many positions share its header
     * id.
     */
    private class Section {
        private int count;
        private int startPosition;

        public Section(int startPosition) {
            this.startPosition = startPosition;
            this.count = 0;
        }

        public int getItemCount() {
            return count;
        }

        public int getPosition() {
            return startPosition;
        }

        public void increment() {
            count++;
        }
    }

    private final class SectionChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Rebuilding before notifying means observers that query section sizes see the new
            // layout.
            sections = buildSections(sourceAdapter);
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            sections = buildSections(sourceAdapter);
            notifyDataSetInvalidated();
        }
    }
}
