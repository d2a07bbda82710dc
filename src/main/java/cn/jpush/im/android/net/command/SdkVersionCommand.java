/*
 * Sends this client's SDK version string to the server and remembers that it was reported. When
 * the reply code is 0, onResponse stores the SDK version through
 * ClientConfig.setReportedSdkVersion, so other code can compare it later.
 */
package cn.jpush.im.android.net.command;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.network.protocol.report.SdkVersionReport;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

/**
 * Reports the SDK version to the server.
 */
public final class SdkVersionCommand extends Command {
    @Expose String sdkVersion;
    
    public SdkVersionCommand(String sdkVersion, long seq, long rid) {
        // rid is passed to super before seq.
        super(23, rid, seq);
        this.sdkVersion = sdkVersion;
    }

    @Override
    final Packet buildPacket(long sid, String username) {
        SdkVersionReport.Builder builder = SdkVersionReport.newBuilder();
        // A null version leaves the field unset, and the report is sent without it.
        if (sdkVersion != null) {
            builder.setSdkVersion(ByteString.copyFromUtf8(sdkVersion));
        }
        return new Packet(23, 1, sid, username, builder.build());
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onResponse(Packet packet) {
        int status = packet.body.getCode();
        
        if (status == 0) {
            // What gets stored is JMessageClient.getSdkVersionString() read at response time, not
            // the sdkVersion field that was sent. A non-zero code stores nothing.
            ClientConfig.setReportedSdkVersion(JMessageClient.getSdkVersionString());
        }
    }
    
    @Override
    public void onError(String errorMessage) {
        // do nothing
    }
}
