/*
 * Shows devices as rows, each with its SSID, an online or offline flag and play, setting, download
 * and delete buttons. Every button is tagged with its row position and shares one click listener.
 * That listener looks the device up again, drops clicks on offline devices except delete, and
 * forwards the rest by position to an onDeviceItemClickListener.
 */
package com.zenvarex.lynkco.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvarex.lynkco.R;
import com.zenvarex.lynkco.entity.Device;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceListViewHolder> {
    /**
     * May be null, and getItemCount then reports zero; the caller's list is kept by reference, so
     * its changes show once the caller notifies the adapter.
     */
    private List<Device> devices = null;
    /**
     * Optional; while it is null, button clicks are silently ignored.
     */
    private onDeviceItemClickListener onDeviceItemClickListener = null;

    public DeviceListAdapter(List<Device> devices) {
        this.devices = devices;
    }

    public void setOnDeviceItemClickListener(DeviceListAdapter.onDeviceItemClickListener onDeviceItemClickListener) {
        this.onDeviceItemClickListener = onDeviceItemClickListener;
    }

    @NonNull
    @Override
    public DeviceListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies its layout params while leaving
        // RecyclerView to attach the row.
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceListViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListAdapter.DeviceListViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.tvName.setText(device.getSSID());
        // Offline rows get the offline flag and the extra offline marker, and online rows hide
        // that marker; both branches set it because rows are recycled.
        if (device.isOnline()) {
            holder.ivFlag.setImageResource(R.mipmap.ic_device_flag_online);
            holder.ivOffline.setVisibility(View.GONE);
        } else {
            holder.ivFlag.setImageResource(R.mipmap.ic_device_flag_offline);
            holder.ivOffline.setVisibility(View.VISIBLE);
        }
        // Each bind overwrites the tags, so a recycled row always reports the position it was last
        // bound to.
        holder.ivPlay.setTag(position);
        holder.ivPlay.setOnClickListener(onClickListener);
        holder.ivSetting.setTag(position);
        holder.ivSetting.setOnClickListener(onClickListener);
        holder.ivDownload.setTag(position);
        holder.ivDownload.setOnClickListener(onClickListener);
        holder.ivDelete.setTag(position);
        holder.ivDelete.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    static class DeviceListViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPlay;
        private ImageView ivOffline;
        private ImageView ivFlag;
        private TextView tvName;
        private ImageView ivSetting;
        private ImageView ivDownload;
        private ImageView ivDelete;

        DeviceListViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPlay = itemView.findViewById(R.id.iv_device_list_play);
            ivOffline = itemView.findViewById(R.id.iv_device_list_offline);
            ivFlag = itemView.findViewById(R.id.iv_device_list_flag);
            tvName = itemView.findViewById(R.id.iv_device_list_name);
            ivSetting = itemView.findViewById(R.id.iv_device_list_setting);
            ivDownload = itemView.findViewById(R.id.iv_device_list_download);
            ivDelete = itemView.findViewById(R.id.iv_device_list_delete);
        }
    }

    // Offline devices only allow deletion.
    private final View.OnClickListener onClickListener = v -> {
        // The position comes from the tag set in onBindViewHolder and indexes straight into
        // devices.
        int position = (int) v.getTag();
        Device device = devices.get(position);
        // Online state is read from the device at click time, not from what the row showed when it
        // was bound.
        if (!device.isOnline() && v.getId() != R.id.iv_device_list_delete) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_device_list_play:
                if (onDeviceItemClickListener != null) {
                    onDeviceItemClickListener.onPlayClick(position);
                }
                break;
            case R.id.iv_device_list_setting:
                if (onDeviceItemClickListener != null) {
                    onDeviceItemClickListener.onSettingClick(position);
                }
                break;
            case R.id.iv_device_list_download:
                if (onDeviceItemClickListener != null) {
                    onDeviceItemClickListener.onDownloadClick(position);
                }
                break;
            case R.id.iv_device_list_delete:
                if (onDeviceItemClickListener != null) {
                    onDeviceItemClickListener.onDeleteClick(position);
                }
                break;
            default:
                break;
        }
    };

    /**
     * Each callback receives the row position, an index into the list passed to the constructor.
     */
    public interface onDeviceItemClickListener {
        void onPlayClick(int position);

        void onSettingClick(int position);

        void onDownloadClick(int position);

        void onDeleteClick(int position);
    }
}
