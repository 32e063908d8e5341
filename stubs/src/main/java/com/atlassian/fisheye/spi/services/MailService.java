// Stand-in for Atlassian FishEye's MailService.
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.MailMessageData;

public interface MailService {

    boolean isConfigured();

    void sendMessage(MailMessageData message);
}
