/*
 * Backs a sticky-header list built on SectioningAdapter. Content is an ordered list of sections,
 * each a title plus rows of string maps, and the library calls the count, create and bind methods
 * to lay them out. Callers fill it with addSection or setSectionRows, and both trigger a full
 * refresh. Each row shows its "name" entry. Tapping a row passes its section and row index to the
 * registered listener, which can use getRow to fetch that row's map.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zakariya.stickyheaders.SectioningAdapter;

public class HelpAdapter extends SectioningAdapter
{

    /**
     * The position in this list is the section index the library passes back into every callback,
     * so index 0 is the first section added.
     */
    private ArrayList<Section2> sections = new ArrayList<>();
    private final Context context;
    private HelpAdapter.OnRowClickListener rowClickListener;


    /**
     * Turns the indices delivered by OnRowClickListener back into the row's data; an out-of-range
     * section or row index throws IndexOutOfBoundsException.
     */
    HashMap<String, String> getRow(int section, int row) {
        Section2 massSection = sections.get(section);
        return massSection.rows.get(row);
    }

    public HelpAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int section, int headerType) {
        Section2 s = sections.get(section);
        ((HeaderHolder) viewHolder).titleView.setText(s.title);
    }

    /**
     * The first section is drawn without a header, so its title is never shown; every later
     * section gets one.
     */
    @Override
    public boolean doesSectionHaveHeader(int section) {
        return section != 0;
    }

    @Override
    public boolean doesSectionHaveFooter(int section) {
        return true;
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int section) {
        return sections.get(section).rows.size();
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int sectionIndex) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.fragment_help_row_header, viewGroup, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int rowIndex, int itemType) {
        Section2 s = sections.get(sectionIndex);
        RowHolder holder = (RowHolder) viewHolder;
        HashMap<String, String> row = s.rows.get(rowIndex);
        // Only the "name" key is read; other keys in the map are not displayed, and a missing key
        // gives null text.
        holder.nameView.setText(row.get("name"));
    }

    @Override
    public RowHolder onCreateItemViewHolder(ViewGroup viewGroup, int sectionIndex) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.fragment_help_row, viewGroup, false);
        return new RowHolder(view);
    }

    @Override
    public SectioningAdapter.FooterViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int sectionIndex) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.fragment_help_row_footer, viewGroup, false);
        return new SectioningAdapter.FooterViewHolder(view);
    }

    public interface OnRowClickListener {
        void onRowClick(View view, int sectionIndex, int rowIndex);
    }

    public class HeaderHolder extends SectioningAdapter.HeaderViewHolder
    {
        TextView titleView;

        HeaderHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.section_title);

        }

    }

    public class RowHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener
    {
        TextView nameView;

        RowHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.row_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is optional, so taps before setRowClickListener do nothing. The section
            // and position are read at click time, so they reflect the row's current place after
            // any data change.
            if (rowClickListener != null) {
                rowClickListener.onRowClick(v, getSection(), getPositionInSection());
            }
        }
    }

    void setRowClickListener(HelpAdapter.OnRowClickListener rowClickListener)
    {
        this.rowClickListener = rowClickListener;
    }

    public void addSection(List<HashMap<String, String>> rows, String title)
    {
        HelpAdapter.Section2 section = new HelpAdapter.Section2();
        // Rows are copied into the section's own list, so later changes to the caller's list do
        // not appear here, although the maps themselves are shared.
        section.rows.addAll(rows);
        if (title != null) {
            section.title = title;
        }
        this.sections.add(section);
        // Rebuilds every section at once, which the library needs after the section list changes.
        notifyAllSectionsDataSetChanged();
    }

    public void setSectionRows(String title, List<HashMap<String, String>> rows)
    {
        boolean found = false;
        for (int i = 0; i < this.sections.size(); i++) {
            // Only the first section with an equal title is updated. A null title never matches,
            // so a call with null always appends a new untitled section.
            if (this.sections.get(i).title != null && this.sections.get(i).title.equals(title)) {
                // Replaces the section's list with a fresh copy, so the caller's list is not kept.
                this.sections.get(i).rows = new ArrayList<>(rows);
                found = true;
                break;
            }
        }

        if (!found) {
            HelpAdapter.Section2 section = new HelpAdapter.Section2();
            section.rows.addAll(rows);
            if (title != null) {
                section.title = title;
            }
            this.sections.add(section);
        }
        notifyAllSectionsDataSetChanged();
    }


    private class Section2
    {
        String title;
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    }

}
