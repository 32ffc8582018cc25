/**
 * 任务日志：{标题, 详情} 成对排列，第 k 个任务的标题在 names[2k]。
 */
public final class Effects {
    public static final String[] names = {
        "降妖除魔", "打败北边的妖王"
    };
}
