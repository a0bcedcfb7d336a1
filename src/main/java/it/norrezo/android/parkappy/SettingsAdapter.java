/*
 * RecyclerView adapter for a settings list whose items are string maps. The "layout" key chooses
 * between a delete-user layout and a plain row layout, and the "name" key fills the row's
 * setting_name text. setItems replaces the whole list and refreshes it. Taps on any row go to the
 * ItemClickListener with the row's adapter position.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * The values returned by getItemViewType and checked in onCreateViewHolder to pick the layout.
     */
    static int VIEW_TYPE_DELETE = 1;
    static int VIEW_TYPE_ROW = 0;

    private final Context context;

    /**
     * setItems copies the caller's entries in, so later changes to the caller's list are not seen,
     * while the maps themselves are shared.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    private ItemClickListener itemClickListener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SettingsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Throws if the index is outside the current item list.
     */
    HashMap<String, String> getItem(int id) {
        return items.get(id);
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears before adding, so the adapter holds exactly the new list, then redraws every row.
     */
    public void setItems(List<HashMap<String, String>> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only a "layout" value equal to "delete" gives the delete view; a missing key or an
        // out-of-range position gives a plain row.
        if(items != null && items.size()>position && items.get(position).get("layout")!=null) {
            if (items.get(position).get("layout").equals("delete")) {
                return VIEW_TYPE_DELETE;
            } else {
                return VIEW_TYPE_ROW;
            }
        } else {
            return VIEW_TYPE_ROW;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both view types are created as SettingsViewHolder, so this cast holds for every row.
        SettingsViewHolder vh = (SettingsViewHolder) holder;
        HashMap<String, String> item = items.get(position);

        vh.nameView.setText(item.get("name"));
    }



    public class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;

        SettingsViewHolder(View view) {
            super(view);

            nameView = (TextView)view.findViewById(R.id.setting_name);


            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or rebound.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }


    public interface ItemClickListener {
        void onItemClick(View view, int adapterPosition);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("SettingsAdapter", "item type is " + viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // The row's view is inflated without attaching it to the parent; RecyclerView adds it
        // itself.
        if(viewType == VIEW_TYPE_DELETE) {
            view = inflater.inflate(R.layout.fragment_settings_delete_user, parent, false);
        } else {
            view = inflater.inflate(R.layout.fragment_settings_row, parent, false);

        }

        return new SettingsAdapter.SettingsViewHolder(view);
    }
}
