package hl.doctor.manager.music;

/**
 * @Description: SOS音乐界面回调接口
 */
public interface SOSMusicInterface
{
	/**
	 * item点击事件
	 *
	 * @param position  点击位置
	 * @param musicInfo 该位置对应的数据集
	 */
	void onItemClick(final int position, MusicInfo musicInfo);
}
