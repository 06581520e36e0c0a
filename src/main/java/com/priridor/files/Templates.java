/*
 * Builds a fixed library of document templates, each a Spec whose strings carry [[name]]
 * placeholders, and provides the steps for using one: pick templates by kind, deep-copy the chosen
 * Spec, list its remaining placeholder names, and substitute values from a map. all() assembles
 * every template through the small builder helpers ps, bs, table and slide, which append to the
 * Spec's section, table and slide lists, and of() filters that list by kind. copy, fill and tokens
 * each walk those lists by hand, so a new list field in Spec has to be handled in all three. fill
 * edits a Spec in place, so it should run on a copy when the source must stay unchanged.
 */
package com.priridor.files;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// مكتبة قوالب جاهزة. كل قالب = ملف كامل بهيكل معروف بتتملي فيه أماكن [[مكان]]
class Templates {

    /**
     * Parallel to KIND_LABELS by index: KINDS[i] is the kind string stored in Tpl.kind and passed
     * to of(), and KIND_LABELS[i] is its label, so both arrays must keep the same order and
     * length; index 2, for example, pairs "pptx" with "P.P".
     */
    static final String[] KINDS = {"docx", "xlsx", "pptx", "pdf"};
    static final String[] KIND_LABELS = {"Word", "Excel", "P.P", "PDF"};

    /**
     * One library entry; in every entry built by all(), kind is one of the KINDS strings and spec
     * is a newly built Spec.
     */
    static class Tpl {
        String kind, name, desc;
        Spec spec;
    }

    // بناء موصفة بخطوات
    static Spec spec(String title){ Spec s = new Spec(); s.title = title; return s; }
    /**
     * Appends one new Sec to s.secs, with h as its heading and each remaining string added to its
     * paragraphs in argument order; with nothing after h that list stays empty.
     */
    static void ps(Spec s, String h, String... ps){ Sec c = new Sec(); c.heading = h; for(String p:ps) c.paragraphs.add(p); s.secs.add(c); }
    /**
     * Works like ps, but the strings go into the new Sec's bullets and its paragraphs stay empty.
     */
    static void bs(Spec s, String h, String... bs){ Sec c = new Sec(); c.heading = h; for(String b:bs) c.bullets.add(b); s.secs.add(c); }
    /**
     * Touches only s.headers and s.rows, never s.secs, so the point where table is called among
     * the ps and bs calls does not change the section list; a second call on the same Spec would
     * append another set of headers after the first. Each row array is copied into a new list.
     */
    static void table(Spec s, String[] headers, String[]... rows){
        for(String h:headers) s.headers.add(h);
        for(String[] r:rows){ List<String> row = new ArrayList<String>(); for(String c:r) row.add(c); s.rows.add(row); }
    }
    /**
     * Appends one Sld to s.slides, with its title set and the bullets added to its bullets in
     * order.
     */
    static void slide(Spec s, String title, String... bullets){
        Sld b = new Sld(); b.title = title; for(String x:bullets) b.bullets.add(x); s.slides.add(b);
    }

    /**
     * Bundles the four values into a new Tpl without checking kind against KINDS.
     */
    static Tpl t(String kind, String name, String desc, Spec spec){
        Tpl x = new Tpl(); x.kind = kind; x.name = name; x.desc = desc; x.spec = spec; return x;
    }

    /**
     * Rebuilds every template on each call, so each call returns new Spec objects and changes to
     * one result never reach another call. Entries are added in groups following KINDS order: 8
     * docx, 6 xlsx, 4 pptx and 5 pdf, 23 in all, and of() keeps this order.
     */
    static List<Tpl> all(){
        List<Tpl> out = new ArrayList<Tpl>();

        // ===== Word =====
        Spec cv = spec("السيرة الذاتية — [[الاسم]]");
        // The title and this section share the name placeholder, so one map entry fills both
        // places and tokens lists that name once.
        ps(cv, "البيانات الشخصية", "الاسم: [[الاسم]]", "التخصص: [[التخصص]]", "الهاتف: [[الهاتف]]", "البريد الإلكتروني: [[البريد]]", "العنوان: [[العنوان]]");
        ps(cv, "نبذة", "[[نبذة قصيرة عن خبرتك واهتماماتك في ٣ أسطر]]");
        bs(cv, "الخبرات العملية", "[[الخبرة 1: الوظيفة — جهة العمل — الفترة — أهم إنجاز]]", "[[الخبرة 2: الوظيفة — جهة العمل — الفترة — أهم إنجاز]]");
        bs(cv, "التعليم", "[[المؤهل — الجامعة — سنة التخرج]]", "[[دورات أو شهادات مهنية]]");
        bs(cv, "المهارات", "[[اكتب مهاراتك مفصولة بفاصلة]]");
        bs(cv, "اللغات", "[[اللغات ومستواها]]");
        out.add(t("docx", "سيرة ذاتية", "بياناتك وخبراتك وتعليمك في صفحة مرتبة", cv));

        Spec rep = spec("تقرير: [[موضوع التقرير]]");
        ps(rep, "ملخص تنفيذي", "[[ملخص التقرير في ٣–٥ أسطر]]");
        ps(rep, "الخلفية والأهداف", "[[ليه التقرير ده اتعمل وإيه المطلوب منه]]");
        bs(rep, "النتائج", "[[النتيجة 1]]", "[[النتيجة 2]]", "[[النتيجة 3]]");
        table(rep, new String[]{"البند","القيمة","الملاحظات"}, new String[]{"[[البند 1]]","[[القيمة 1]]","[[ملاحظة 1]]"}, new String[]{"[[البند 2]]","[[القيمة 2]]","[[ملاحظة 2]]"}, new String[]{"[[البند 3]]","[[القيمة 3]]","[[ملاحظة 3]]"});
        bs(rep, "التوصيات", "[[التوصية 1]]", "[[التوصية 2]]", "[[التوصية 3]]");
        ps(rep, "الخلاصة", "[[سطرين يلخصوا القرار المطلوب]]");
        out.add(t("docx", "تقرير", "ملخص ونتائج وجدول بيانات وتوصيات", rep));

        Spec letter = spec("خطاب إلى: [[الجهة]]");
        // An empty heading still creates its own Sec; the date, subject and addressee lines stay
        // separate entries in its paragraphs.
        ps(letter, "", "التاريخ: [[التاريخ]]", "الموضوع: [[الموضوع]]", "السيد الأستاذ / [[اسم المسؤول]] — المحترم");
        ps(letter, "بعد التحية،", "[[نص الخطاب: اعرض طلبك أو موضوعك بوضوح]]");
        ps(letter, "وفي الختام", "وتفضلوا بقبول فائق الاحترام والتقدير.", "[[الاسم]]", "[[المسمى الوظيفي]]", "[[رقم الهاتف]]");
        out.add(t("docx", "خطاب رسمي", "خطاب بترويسة وتاريخ وموضوع وتوقيع", letter));

        Spec minutes = spec("محضر اجتماع: [[موضوع الاجتماع]]");
        ps(minutes, "بيانات الاجتماع", "التاريخ: [[التاريخ]]", "المكان: [[المكان]]", "الوقت: [[وقت الاجتماع]]", "رئيس الاجتماع: [[الاسم]]");
        bs(minutes, "الحضور", "[[اكتب أسماء الحضور مفصولة بفاصلة]]");
        bs(minutes, "جدول الأعمال", "[[بند 1]]", "[[بند 2]]", "[[بند 3]]");
        ps(minutes, "المناقشات", "[[ملخص المناقشات لكل بند]]");
        bs(minutes, "القرارات", "[[القرار 1]]", "[[القرار 2]]");
        table(minutes, new String[]{"المهمة","المسؤول","الموعد"}, new String[]{"[[المهمة 1]]","[[المسؤول 1]]","[[الموعد 1]]"}, new String[]{"[[المهمة 2]]","[[المسؤول 2]]","[[الموعد 2]]"});
        out.add(t("docx", "محضر اجتماع", "حضور وأجندة وقرارات وجدول مهام", minutes));

        Spec inv = spec("فاتورة رقم [[رقم الفاتورة]]");
        ps(inv, "بيانات العميل", "الاسم: [[اسم العميل]]", "الهاتف: [[هاتف العميل]]", "التاريخ: [[التاريخ]]");
        table(inv, new String[]{"الصنف / الخدمة","الكمية","السعر","الإجمالي"}, new String[]{"[[الصنف 1]]","[[كمية 1]]","[[سعر 1]]","[[إجمالي 1]]"}, new String[]{"[[الصنف 2]]","[[كمية 2]]","[[سعر 2]]","[[إجمالي 2]]"}, new String[]{"[[الصنف 3]]","[[كمية 3]]","[[سعر 3]]","[[إجمالي 3]]"});
        ps(inv, "الحساب", "الإجمالي قبل الضريبة: [[الإجمالي قبل الضريبة]]", "الضريبة: [[الضريبة]]", "الإجمالي النهائي: [[الإجمالي النهائي]]");
        ps(inv, "طريقة الدفع", "[[طريقة الدفع وبياناته]]");
        out.add(t("docx", "فاتورة", "بنود وأسعار وإجمالي وطريقة دفع", inv));

        Spec certDoc = spec("شهادة تقدير");
        ps(certDoc, "", "تُمنح هذه الشهادة إلى", "[[الاسم]]", "تقديرًا لـ [[سبب التكريم]]", "مع أطيب التمنيات بالتوفيق.");
        ps(certDoc, "", "[[اسم الجهة]]", "[[التاريخ]]");
        out.add(t("docx", "شهادة تقدير", "شهادة باسم صاحبها وسبب التكريم", certDoc));

        Spec planDoc = spec("خطة عمل: [[اسم المشروع]]");
        ps(planDoc, "الفكرة", "[[وصف المشروع في ٣ أسطر: بيقدم إيه ولمين]]");
        ps(planDoc, "المشكلة والفرصة", "[[المشكلة اللي بيحلها والميزة اللي بيمتلكها]]");
        bs(planDoc, "الجمهور المستهدف", "[[الفئة المستهدفة 1]]", "[[الفئة المستهدفة 2]]");
        bs(planDoc, "الخطة التسويقية", "[[القناة 1]]", "[[القناة 2]]", "[[القناة 3]]");
        table(planDoc, new String[]{"البند","التكلفة الشهرية","ملاحظات"}, new String[]{"[[بند التكلفة 1]]","[[تكلفة 1]]","[[ملاحظة 1]]"}, new String[]{"[[بند التكلفة 2]]","[[تكلفة 2]]","[[ملاحظة 2]]"});
        bs(planDoc, "خطوات أول ٣٠ يوم", "[[الخطوة 1]]", "[[الخطوة 2]]", "[[الخطوة 3]]");
        out.add(t("docx", "خطة عمل", "فكرة وسوق وتسويق وميزانية وخطوات", planDoc));

        Spec memo = spec("مذكرة داخلية: [[الموضوع]]");
        ps(memo, "", "إلى: [[الجهة]]", "من: [[الاسم]]", "التاريخ: [[التاريخ]]", "الموضوع: [[الموضوع]]");
        ps(memo, "التفاصيل", "[[اشرح الموضوع]]");
        bs(memo, "المطلوب", "[[المطلوب 1]]", "[[المطلوب 2]]");
        out.add(t("docx", "مذكرة داخلية", "مذكرة قصيرة إلى/من وموضوع ومطلوب", memo));

        // ===== Excel =====
        Spec budget = spec("الميزانية الشهرية"); budget.sheet = "الميزانية";
        // Excel templates set sheet, which fill substitutes like any other string. Here the first
        // column holds fixed row labels and only the planned and actual cells are placeholders, so
        // tokens returns 6 × 2 = 12 names for this Spec.
        table(budget, new String[]{"البند","المخطط","الفعلي"}, new String[]{"الإيجار","[[مخطط الإيجار]]","[[فعلي الإيجار]]"}, new String[]{"الكهرباء والمياه","[[مخطط الكهرباء]]","[[فعلي الكهرباء]]"}, new String[]{"المواصلات","[[مخطط المواصلات]]","[[فعلي المواصلات]]"}, new String[]{"الطعام","[[مخطط الطعام]]","[[فعلي الطعام]]"}, new String[]{"التعليم","[[مخطط التعليم]]","[[فعلي التعليم]]"}, new String[]{"أخرى","[[مخطط أخرى]]","[[فعلي أخرى]]"});
        out.add(t("xlsx", "ميزانية شهرية", "بنود المصروف والمخطط والفعلي والفرق", budget));

        Spec attend = spec("كشف حضور"); attend.sheet = "الحضور";
        table(attend, new String[]{"الاسم","التاريخ","الحالة","ملاحظات"}, new String[]{"[[اسم 1]]","[[تاريخ 1]]","[[حالة 1]]","[[ملاحظات 1]]"}, new String[]{"[[اسم 2]]","[[تاريخ 2]]","[[حالة 2]]","[[ملاحظات 2]]"}, new String[]{"[[اسم 3]]","[[تاريخ 3]]","[[حالة 3]]","[[ملاحظات 3]]"});
        out.add(t("xlsx", "كشف حضور", "اسم وتاريخ وحالة وملاحظات", attend));

        Spec stock = spec("المخزون"); stock.sheet = "المخزون";
        table(stock, new String[]{"الصنف","الكمية","الحد الأدنى","سعر الوحدة"}, new String[]{"[[الصنف 1]]","[[كمية 1]]","[[حد أدنى 1]]","[[سعر 1]]"}, new String[]{"[[الصنف 2]]","[[كمية 2]]","[[حد أدنى 2]]","[[سعر 2]]"}, new String[]{"[[الصنف 3]]","[[كمية 3]]","[[حد أدنى 3]]","[[سعر 3]]"});
        out.add(t("xlsx", "مخزون", "أصناف وكميات وأسعار وقيمة المخزون", stock));

        Spec tasks = spec("متابعة المهام"); tasks.sheet = "المهام";
        table(tasks, new String[]{"المهمة","المسؤول","الحالة","الموعد"}, new String[]{"[[المهمة 1]]","[[المسؤول 1]]","[[الحالة 1]]","[[الموعد 1]]"}, new String[]{"[[المهمة 2]]","[[المسؤول 2]]","[[الحالة 2]]","[[الموعد 2]]"}, new String[]{"[[المهمة 3]]","[[المسؤول 3]]","[[الحالة 3]]","[[الموعد 3]]"});
        out.add(t("xlsx", "متابعة مهام", "مهمة ومسؤول وحالة وموعد", tasks));

        Spec grades = spec("درجات الطلاب"); grades.sheet = "الدرجات";
        table(grades, new String[]{"الاسم","أعمال السنة","الامتحان","المجموع","التقدير"}, new String[]{"[[اسم الطالب 1]]","[[أعمال السنة 1]]","[[امتحان 1]]","[[المجموع 1]]","[[تقدير 1]]"}, new String[]{"[[اسم الطالب 2]]","[[أعمال السنة 2]]","[[امتحان 2]]","[[المجموع 2]]","[[تقدير 2]]"}, new String[]{"[[اسم الطالب 3]]","[[أعمال السنة 3]]","[[امتحان 3]]","[[المجموع 3]]","[[تقدير 3]]"});
        out.add(t("xlsx", "درجات", "أعمال سنة وامتحان ومجموع وتقدير", grades));

        Spec week = spec("الخطة الأسبوعية"); week.sheet = "الأسبوع";
        // The day names are fixed text, so 5 rows with 3 placeholder cells each give 15 token
        // names.
        table(week, new String[]{"اليوم","المهمة الأساسية","المهمة الثانية","الوقت"}, new String[]{"السبت","[[مهمة السبت]]","[[مهمة ثانية السبت]]","[[وقت السبت]]"}, new String[]{"الأحد","[[مهمة الأحد]]","[[مهمة ثانية الأحد]]","[[وقت الأحد]]"}, new String[]{"الاثنين","[[مهمة الاثنين]]","[[مهمة ثانية الاثنين]]","[[وقت الاثنين]]"}, new String[]{"الثلاثاء","[[مهمة الثلاثاء]]","[[مهمة ثانية الثلاثاء]]","[[وقت الثلاثاء]]"}, new String[]{"الأربعاء","[[مهمة الأربعاء]]","[[مهمة ثانية الأربعاء]]","[[وقت الأربعاء]]"});
        out.add(t("xlsx", "خطة أسبوعية", "أيام الأسبوع ومهامك ومواعيدها", week));

        // ===== PowerPoint =====
        Spec pres = spec("[[عنوان العرض]]");
        // The deck-title placeholder appears in both the Spec title and this first slide, so one
        // value fills both.
        slide(pres, "[[عنوان العرض]]", "[[اسمك]] — [[التاريخ]]");
        slide(pres, "المشكلة", "[[المشكلة الأساسية]]", "[[مين اللي بيعاني منها]]", "[[حجم المشكلة]]");
        slide(pres, "الحل", "[[الحل في سطر]]", "[[إيه اللي بيميزه]]");
        slide(pres, "المميزات", "[[الميزة 1]]", "[[الميزة 2]]", "[[الميزة 3]]");
        slide(pres, "الجمهور المستهدف", "[[الفئة المستهدفة 1]]", "[[الفئة المستهدفة 2]]");
        slide(pres, "الخطة", "[[المرحلة 1]]", "[[المرحلة 2]]", "[[المرحلة 3]]");
        slide(pres, "الجدول الزمني", "[[الشهر 1]]", "[[الشهر 2]]", "[[الشهر 3]]");
        slide(pres, "الخاتمة", "[[الطلب أو الخطوة الجاية]]", "شكرًا لكم");
        // The description counts eight slides, which matches the eight slide calls above; changing
        // the number of slides makes that text wrong unless it is edited as well.
        out.add(t("pptx", "عرض تقديمي", "٨ شرائح: مشكلة وحل وخطة وخاتمة", pres));

        Spec les = spec("[[اسم الدرس]]");
        slide(les, "[[اسم الدرس]]", "[[المادة]] — [[الصف]]");
        slide(les, "أهداف الدرس", "[[الهدف 1]]", "[[الهدف 2]]", "[[الهدف 3]]");
        slide(les, "تمهيد", "[[سؤال أو موقف يبدأ بيه الدرس]]");
        slide(les, "الشرح", "[[الفكرة الأساسية]]", "[[التفصيل 1]]", "[[التفصيل 2]]");
        slide(les, "أمثلة", "[[المثال 1]]", "[[المثال 2]]");
        slide(les, "نشاط", "[[نشاط للطلاب]]");
        slide(les, "تقييم", "[[سؤال التقييم 1]]", "[[سؤال التقييم 2]]");
        slide(les, "الواجب", "[[الواجب]]");
        out.add(t("pptx", "درس", "أهداف وشرح وأمثلة ونشاط وتقييم", les));

        Spec status = spec("حالة مشروع: [[اسم المشروع]]");
        slide(status, "حالة مشروع: [[اسم المشروع]]", "[[التاريخ]]");
        slide(status, "الوضع الحالي", "[[نسبة الإنجاز]]", "[[المرحلة الحالية]]");
        slide(status, "اللي خلص", "[[الإنجاز 1]]", "[[الإنجاز 2]]");
        slide(status, "المخاطر", "[[الخطر 1]]", "[[الخطر 2]]");
        slide(status, "الخطوات الجاية", "[[الخطوة 1]]", "[[الخطوة 2]]");
        slide(status, "المطلوب من الإدارة", "[[قرار أو دعم مطلوب]]");
        out.add(t("pptx", "حالة مشروع", "إنجازات ومخاطر وخطوات جاية", status));

        Spec prodDeck = spec("عرض منتج: [[اسم المنتج]]");
        slide(prodDeck, "[[اسم المنتج]]", "[[الجملة التعريفية]]");
        slide(prodDeck, "المشكلة", "[[المشكلة]]");
        slide(prodDeck, "مميزات المنتج", "[[الميزة 1]]", "[[الميزة 2]]", "[[الميزة 3]]");
        slide(prodDeck, "لمين", "[[العميل المستهدف]]");
        slide(prodDeck, "السعر والباقات", "[[الباقة 1]]", "[[الباقة 2]]");
        slide(prodDeck, "خطوة الشراء", "[[طريقة الطلب]]", "[[بيانات التواصل]]");
        out.add(t("pptx", "عرض منتج", "مشكلة ومميزات وسعر وخطوة شراء", prodDeck));

        // ===== PDF =====
        Spec certPdf = spec("شهادة تقدير");
        ps(certPdf, "", "تُمنح هذه الشهادة إلى", "[[الاسم]]", "لإتمام [[اسم البرنامج أو الدورة]]", "بتقدير [[التقدير]]");
        ps(certPdf, "", "[[اسم الجهة]]", "[[التاريخ]]");
        out.add(t("pdf", "شهادة", "شهادة جاهزة للطباعة باسم صاحبها", certPdf));

        Spec poster = spec("[[عنوان الإعلان]]");
        ps(poster, "", "[[الجملة الرئيسية اللي تلفت النظر]]");
        bs(poster, "إيه اللي بتقدمه", "[[الميزة 1]]", "[[الميزة 2]]", "[[الميزة 3]]");
        ps(poster, "التفاصيل", "[[التاريخ والمكان]]", "[[السعر]]", "[[طريقة الحجز]]");
        // Three placeholders share one string; sub replaces each one independently, and tokens
        // lists all three.
        ps(poster, "للتواصل", "[[رقم الهاتف]] — [[البريد]] — [[الرابط]]");
        out.add(t("pdf", "بوستر إعلان", "إعلان صفحة واحدة بعنوان ومميزات وتواصل", poster));

        Spec cover = spec("[[عنوان التقرير]]");
        ps(cover, "", "[[وصف مختصر في سطرين]]");
        ps(cover, "", "إعداد: [[الاسم]]", "[[الجهة]]", "[[التاريخ]]");
        out.add(t("pdf", "غلاف تقرير", "صفحة غلاف بعنوان وإعداد وتاريخ", cover));

        Spec report = spec("تقرير: [[موضوع التقرير]]");
        ps(report, "ملخص", "[[الملخص]]");
        bs(report, "أهم النقاط", "[[النقطة 1]]", "[[النقطة 2]]", "[[النقطة 3]]");
        table(report, new String[]{"البند","القيمة"}, new String[]{"[[البند 1]]","[[القيمة 1]]"}, new String[]{"[[البند 2]]","[[القيمة 2]]"});
        ps(report, "التوصية", "[[التوصية النهائية]]");
        out.add(t("pdf", "تقرير PDF", "تقرير صفحة واحدة بجدول وتوصية", report));

        Spec lesson = spec("خطة درس: [[اسم الدرس]]");
        ps(lesson, "بيانات", "المادة: [[المادة]]", "الصف: [[الصف]]", "المدة: [[المدة]]");
        bs(lesson, "الأهداف", "[[الهدف 1]]", "[[الهدف 2]]", "[[الهدف 3]]");
        // The step numbers are typed into the strings themselves rather than derived from list
        // positions.
        ps(lesson, "خطوات الدرس", "1) تمهيد: [[التمهيد]]", "2) شرح: [[الشرح]]", "3) نشاط: [[النشاط]]", "4) تقييم: [[التقييم]]");
        ps(lesson, "الواجب", "[[الواجب]]");
        out.add(t("pdf", "خطة درس", "أهداف وخطوات وواجب في صفحة", lesson));

        return out;
    }

    // قوالب نوع واحد بس
    static List<Tpl> of(String kind){
        List<Tpl> out = new ArrayList<Tpl>();
        // Keeps entries whose kind equals the argument exactly, so "DOCX" or any unknown kind
        // gives an empty list, as does null, since equals(null) is false.
        for(Tpl t : all()) if(t.kind.equals(kind)) out.add(t);
        return out;
    }

    // نسخة عميقة من الموصفة عشان نعمل عليها
    static Spec copy(Spec s){
        // The lists are new at every level while the strings are shared. That is enough because
        // String is immutable and fill replaces list slots instead of editing strings, so filling
        // the copy leaves s untouched.
        Spec n = new Spec();
        // imagePrompt is carried over here, although neither fill nor tokens reads it.
        n.title = s.title; n.sheet = s.sheet; n.imagePrompt = s.imagePrompt;
        for(Sec c : s.secs){ Sec m = new Sec(); m.heading = c.heading; m.paragraphs.addAll(c.paragraphs); m.bullets.addAll(c.bullets); n.secs.add(m); }
        n.headers.addAll(s.headers);
        // Each row gets its own list, so setting a cell in the copy cannot alter the source row.
        for(List<String> r : s.rows) n.rows.add(new ArrayList<String>(r));
        for(Sld b : s.slides){ Sld m = new Sld(); m.title = b.title; m.bullets.addAll(b.bullets); n.slides.add(m); }
        return n;
    }

    // تملي القالب من خريطة قيم
    static void fill(Spec s, Map<String,String> vals){
        // Running through sub turns a null title or sheet into an empty string.
        s.title = sub(s.title, vals);
        s.sheet = sub(s.sheet, vals);
        // Each string is rewritten through its index with set, so the list objects stay the same
        // and only their slots change.
        for(Sec c : s.secs){ c.heading = sub(c.heading, vals); for(int i=0;i<c.paragraphs.size();i++) c.paragraphs.set(i, sub(c.paragraphs.get(i), vals)); for(int i=0;i<c.bullets.size();i++) c.bullets.set(i, sub(c.bullets.get(i), vals)); }
        for(int i=0;i<s.headers.size();i++) s.headers.set(i, sub(s.headers.get(i), vals));
        for(List<String> r : s.rows) for(int i=0;i<r.size();i++) r.set(i, sub(r.get(i), vals));
        for(Sld b : s.slides){ b.title = sub(b.title, vals); for(int i=0;i<b.bullets.size();i++) b.bullets.set(i, sub(b.bullets.get(i), vals)); }
    }

    /**
     * Replaces every occurrence of each key wrapped in [[ ]] by its value, one map entry at a time
     * in the map's iteration order. For example, "Dear [[n]], [[n]]" with n mapped to "A" becomes
     * "Dear A, A". Placeholders whose name is not a key stay as they are, so tokens can still
     * report them. Later entries operate on earlier results, so a value that contains [[k]] may
     * itself be substituted, depending on that order.
     */
    static String sub(String s, Map<String,String> vals){
        // A null input returns an empty string rather than null.
        if(s == null) return "";
        // String.replace throws NullPointerException if a map value is null, so every key needs a
        // non-null value.
        for(Map.Entry<String,String> e : vals.entrySet()) s = s.replace("[[" + e.getKey() + "]]", e.getValue());
        return s;
    }

    // أسماء كل الخانات [[ ]] اللي لسه في الموصفة، من غير تكرار
    static List<String> tokens(Spec s){
        List<String> out = new ArrayList<String>();
        // Joins the title, then the section strings, headers, table cells and slide strings, each
        // separated by '\n', so names come out in order of first appearance. sheet and imagePrompt
        // are not scanned.
        StringBuilder all = new StringBuilder(s.title == null ? "" : s.title);
        for(Sec c : s.secs){ all.append('\n').append(c.heading); for(String p : c.paragraphs) all.append('\n').append(p); for(String b : c.bullets) all.append('\n').append(b); }
        for(String h : s.headers) all.append('\n').append(h);
        for(List<String> r : s.rows) for(String cell : r) all.append('\n').append(cell);
        for(Sld b : s.slides){ all.append('\n').append(b.title); for(String l : b.bullets) all.append('\n').append(l); }
        String text = all.toString();
        int i = 0;
        // Each pass finds the next "[[" from i and the first "]]" after it, and takes the text
        // between them, trimmed, as the name. For example, "[[x]] and [[ x ]] [[y]]" yields [x,
        // y], because the second x trims to a duplicate. An opening "[[" with no later "]]" ends
        // the scan, so "[[a]] [[b" yields only [a].
        while((i = text.indexOf("[[", i)) >= 0){
            int e = text.indexOf("]]", i);
            if(e < 0) break;
            String name = text.substring(i + 2, e).trim();
            // Names that are empty after trimming, as from "[[]]" or "[[  ]]", are skipped, and
            // contains drops repeats so each name is listed once.
            if(name.length() > 0 && !out.contains(name)) out.add(name);
            // Resuming after the closing "]]" means the text between two placeholders is never
            // read as a name.
            i = e + 2;
        }
        return out;
    }
}
