/*
 * Shows MusicInfo items as rows holding the music name and passes a row tap to the
 * SOSMusicInterface given at construction. Rows are recycled: a new row is inflated only when
 * convertView is null. Its name TextView is kept in a ViewHolder stored as the tag, so a reused
 * row skips findViewById.
 */
package hl.doctor.manager.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hl.doctor.R;

import java.util.List;

public class SOSMusicAdapter extends ArrayAdapter<MusicInfo>
{

	// 条目布局资源ID
	private int resourceID;

	// SOS音乐播放界面回调接口
	private SOSMusicInterface sosMusicInterface;

	public SOSMusicAdapter(Context context, int resource, List<MusicInfo> objects, SOSMusicInterface sosMusicInterface)
	{
		super(context, resource, objects);
		resourceID = resource;
		this.sosMusicInterface = sosMusicInterface;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view;
		ViewHolder viewHolder;
		// 判断该条目的缓存是否存在
		if (convertView == null)
		{
			// 不存在该条目的缓存，加载布局文件获取布局
			view = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);
			// 创建ViewHolder，缓存该条目
			viewHolder = new ViewHolder();
			viewHolder.textMusicName = view.findViewById(R.id.text_sos_music_name);
			// 将ViewHolder添加至Tag中
			view.setTag(viewHolder);
		}
		else
		{
			// 已存在该条目的缓存，直接获取
			view = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MusicInfo musicInfo = getItem(position);
		// 设置音乐名称
		viewHolder.textMusicName.setText(musicInfo.getMusicName());
		// item点击事件
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// When no callback was supplied, taps are ignored.
				if (sosMusicInterface != null)
				{
					sosMusicInterface.onItemClick(position, musicInfo);
				}
			}
		});
		return view;
	}

	// 缓存类，缓存LayoutInflater的View
	class ViewHolder
	{
		TextView textMusicName;
	}
}
