/*
 * Runs one of three jobs against the controller, chosen by mode. It can mark the reader plugged
 * and connected and report completion. It can send the pending command bytes as a series of
 * fixed-size packets. Or it can loop on the receive endpoint to rebuild incoming messages. Sent
 * and received packets share one layout: a six-byte header holding the packet count and index,
 * then payload bytes on even offsets. A message goes to processDongleData only when its last
 * packet arrives and every index came in order, and the read loop runs until the controller's
 * read-loop flag turns false.
 */
package com.pridalia.finkiosk.modules;

import android.util.Log;

import java.nio.Buffer;
import java.util.Random;

import app.utils.ByteUtils;

public final class UsbTask implements Runnable {
    public final int mode;
    public final USBController controller;

    public UsbTask(USBController controllerInstance,int runOptNum) {
        mode = runOptNum;
        controller = controllerInstance;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                USBController.assignPluged(controller,true);
                USBController.assignConnected(controller,true);

                //Callback onConnect
                if (USBController.mDongleListener != null) {
                    USBController.mDongleListener.onComplete();
                }
            } break;

            case 1: {
                // Holds the lock on the pending data array while it is split into packets and
                // sent.
                synchronized (controller.mSendData) {
                    // The packet count is the ceiling of twice the data length over 58, which is
                    // 29 payload bytes per packet. For 40 bytes, 80/58 gives 1, and the remainder
                    // of 22 adds one more, so 2 packets.
                    int dataPacketSize = controller.mSendData.length  * 2 / 58;
                    if((controller.mSendData.length * 2) % 58 > 0) dataPacketSize += 1;
                    // Byte 2 carries the packet count. Byte 4 is overwritten for each packet with
                    // its index, and the other header bytes stay fixed.
                    byte[] packetHeader = new byte[] {(byte)0x4F, (byte)0x00, (byte)dataPacketSize,  (byte)0x00, (byte)0x00, (byte)0x1D};

                    int dataIndex = 0;

                    for(int i = 0; i< dataPacketSize; i++) {
                        packetHeader[4] = (byte)i;
                        // Each packet is a fresh zero-filled array of the controller's
                        // write-buffer size.
                        byte[] sendData = new byte[USBController.getMaxWriteBuffer(controller)];

                        System.arraycopy(packetHeader, 0, sendData, 0 , 6);

                        // One random value per packet fills every odd offset after the header.
                        int randomInt = new Random().nextInt(255);

                        byte seedingMsg = (byte)randomInt;
                        int writeCnt = 0;
                        // Payload bytes go on even offsets, odd offsets carry the random filler byte
                        for(int j = 6; j<USBController.getMaxWriteBuffer(controller); j++) {
                            if( j % 2 == 0 ) {
                                // Offsets past the end of the data are written as zero, so the
                                // last packet is padded.
                                if(controller.mSendData.length > (writeCnt + dataIndex )) {
                                    if(i == 0) {
                                        sendData[j] = controller.mSendData[writeCnt];
                                    } else {
                                        sendData[j] = controller.mSendData[writeCnt + dataIndex];
                                    }
                                    writeCnt++;
                                } else {
                                    //데이타 모두 전송 완료
                                    sendData[j] = 0x0;
                                }
                            } else {
                                sendData[j] = seedingMsg;
                            }
                        }
                        // dataIndex grows by the bytes placed, so the next packet continues where
                        // this one stopped.
                        dataIndex = dataIndex + writeCnt;

                        ByteUtils.bytesToHex(sendData);

                        if( USBController.getUsbConnection() != null) {
                            USBController.getUsbConnection().bulkTransfer(USBController.getUsbSendEP(controller), sendData, sendData.length, 2000);
                        }else{
                            // Without a connection, each packet in the loop produces its own
                            // message.
                            if (USBController.mDongleListener != null) {
                                USBController.mDongleListener.onMessage("연결된 리더기가 없습니다.");
                            }
                        }
                    }
                }
            } break;

            default: {
                if (USBController.getUsbDevice() == null ) {
                    Log.i(controller.TAG, "[readerReceiver] No device to read from");
                } else {

                    // Each pass reads at most one endpoint packet and waits up to 2000 ms. A zero
                    // or negative count skips the parsing.
                    while (USBController.isReadLoop(controller) == true) {
                        try {
                            int packetSize = USBController.getUsbReceiveEP(controller).getMaxPacketSize();
                            byte[] receivePacket = new byte[USBController.getMaxReadBuffer(controller)];

                            int receiveBytes = USBController.getUsbConnection().bulkTransfer(USBController.getUsbReceiveEP(controller), receivePacket, packetSize, 2000);
                            synchronized (this) {
                                if (receiveBytes > 0) {
                                    byte[] data = new byte[receiveBytes];
                                    int payloadCnt = 0;
                                    System.arraycopy(receivePacket, 0, data, 0, receiveBytes);

                                    ByteUtils.bytesToHex(data);

                                    // Only reads of at least six bytes, the header length, are
                                    // parsed.
                                    if ((5) < receiveBytes) {

                                        //Data Packet의 전체  개수
                                        int packetCount = data[1] << 8 | data[2];
                                        USBController.setReceivePacketCnt(controller, packetCount);

                                        //Data Packet의 현재 순번
                                        int packetIndex = data[3] << 8 | data[4];
                                        USBController.setReceiveIndex(controller, packetIndex);

                                        //실제 데이타 크기
                                        int payloadLength = data[5] & 0xFF;

                                        byte[] payloadData = new byte[payloadLength];
                                        //HID Data
                                        for (int j = 6; j < receiveBytes; j++) {
                                            if (j % 2 == 0) {
                                                if (payloadData.length > payloadCnt) {
                                                    payloadData[payloadCnt] = data[j];
                                                    if (USBController.getReceiveBuffer(controller).hasRemaining()) {
                                                        // Each payload byte is also written at the receive
                                                        // buffer's position, and the position then moves on
                                                        // by one. Once the buffer is full, further bytes are
                                                        // kept only in payloadData.
                                                        USBController.getReceiveBuffer(controller).put(USBController.getReceiveBuffer(controller).position(), data[j]);
                                                        ((Buffer) USBController.getReceiveBuffer(controller)).position(USBController.getReceiveBuffer(controller).position() + 1);
                                                    }
                                                    payloadCnt++;
                                                }
                                            }
                                        }

                                        //First Packet
                                        if ((0 == USBController.getReceiveIndex(controller)) || (controller.lastReceiveIndex == (USBController.getReceiveIndex(controller) -1) )) {
                                            controller.lastReceiveIndex = USBController.getReceiveIndex(controller);
                                        }

                                        // At the last packet the message is processed only if no
                                        // gap occurred. With count 3, indices 0, 1, 2 move
                                        // lastReceiveIndex to 2 and it matches. Indices 0 then 2
                                        // leave it at 0, so the buffer is cleared and a failure
                                        // message is sent.
                                        if (USBController.getReceivePacketCnt(controller) == (USBController.getReceiveIndex(controller) + 1)) {
                                            if (USBController.getReceiveIndex(controller) == controller.lastReceiveIndex) {
                                                USBController.processDongleData(controller, USBController.getReceiveBuffer(controller).array());
                                            } else {
                                                //MSR 데이터를 정상적으로 읽어들이지 못한 경우의 처리
                                                controller.receiveBufferClear();
                                                if (USBController.mDongleListener != null) {
                                                    USBController.mDongleListener.onMessage("카드 읽기에 실패 하였습니다. \n카드 제거 후 다시 읽혀 주시기 바랍니다.");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            // A null pointer, such as a missing connection or endpoint, is logged
                            // and the loop goes on to the next read.
                            Log.e("HidBridge", Log.getStackTraceString(e));

                        } catch (ThreadDeath e) {
                            // ThreadDeath is rethrown so that a stopped thread still ends.
                            throw e;
                        }
                    }
                }
            } break;
        }
    }
}
