@ STM32F0/F1/F3 option byte writer (Cortex-M0 code). R0: option half-words in SRAM, R1: option
@ byte address, R2: half-words. The caller has unlocked flash and option bytes and set
@ FLASH_CR.OPTPG. Each half-word is written, EOP cleared; halts with R2 = 0 when all are written.
        .syntax unified
        .cpu    cortex-m0
        .thumb
        ldr     r4, =0x4002200C         @ FLASH_SR
next:   cmp     r2, #0
        beq     done
        ldrh    r5, [r0]
        strh    r5, [r1]
busy:   ldr     r6, [r4]
        lsrs    r7, r6, #1              @ BSY into carry
        bcs     busy
        movs    r7, #0x14               @ PGERR | WRPRTERR
        tst     r6, r7
        bne     done
        movs    r7, #0x20               @ EOP, cleared by writing 1
        str     r7, [r4]
        adds    r0, #2
        adds    r1, #2
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
